/*
 * Packs several unrelated roles into one class: each constructor sets kind and gives the shared
 * fields host, data, cache and dirty a different meaning. Most methods cast those fields to the
 * types their role needs, so they work only on instances from the matching constructor. The roles
 * are a preference-backed string, a disk-cache editor, per-table observer counters, a user/pass
 * record, a QR bit-matrix reader, a custom-tab intent builder and a URI record. increment and
 * decrement set the dirty flag that getChanges consumes. The matrix reader caches its format and
 * version info, and applyMask does nothing until readFormatInfo has stored a result.
 */
package app.core;

import android.app.ActivityOptions;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.browser.customtabs.CustomTabColorSchemeParams;

import com.google.android.gms.common.internal.Preconditions;
import com.google.zxing.FormatException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.Version;

import java.io.File;
import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;

public final class Credentials {
    // Selects which role this instance plays; set by each constructor.
    public final int kind;
    /**
     * Per role: PreferenceSource (kind 5), Cache (3), int[] result buffer (4), the last string
     * argument (0), cached FormatInfo (1), ActivityOptions created by buildIntent (2) or the Uri
     * (6).
     */
    public Object host;
    /**
     * Per role: preference key (5), DiskCacheEntry (3), long[] per-table counts (4), user (0),
     * BitMatrix (1), the VIEW Intent (2) or first string (6).
     */
    public final Object data;
    /**
     * Per role: cached preference value (5), written flags or null (3), boolean[] last reported
     * states (4), pass (0), cached Version (1), color-scheme builder (2) or second string (6).
     */
    public Object cache;
    /**
     * Per role: preference already read (5), counts crossed zero since the last getChanges (4),
     * toString label choice (0), transposed reads in getMask (1), instant-apps extra (2).
     */
    public boolean dirty;

    /**
     * Kind 5: checkNotEmpty throws for a null or empty key before it is stored.
     */
    public Credentials(PreferenceSource source, String Playbackstatus) {
        this.kind = 5;
        this.host = source;
        Preconditions.checkNotEmpty(Playbackstatus);
        this.data = Playbackstatus;
    }

    /**
     * host must be the Cache given to the (Cache, DiskCacheEntry) constructor, or the cast throws.
     */
    public final void commit() throws IOException {
        Cache.completeEdit((Cache) this.host, this, false);
    }

    // The custom tab intent; CustomTabsIntent only wraps it with a start bundle, none here.
    public final Intent buildIntent() {
        Intent intent = (Intent) this.data;
        int i10 = Build.VERSION.SDK_INT;
        // A null session binder is added only when no session extra exists, so a session set
        // earlier is kept and the intent still carries the extra that marks it as a Custom Tab.
        if (!intent.hasExtra("android.support.customtabs.extra.SESSION")) {
            Bundle bundle = new Bundle();
            bundle.putBinder("android.support.customtabs.extra.SESSION", null);
            intent.putExtras(bundle);
        }
        // dirty is true from the no-argument constructor, so instant apps stay enabled unless it
        // is cleared.
        intent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", this.dirty);
        ((CustomTabColorSchemeParams.Builder) this.cache).getClass();
        intent.putExtras(new Bundle());
        intent.putExtra("androidx.browser.customtabs.extra.SHARE_STATE", 0);
        // On API 24+ the default locale tags become an Accept-Language header, merged into any
        // existing headers bundle; an empty tag list or a header the caller already set leaves the
        // headers untouched.
        if (i10 >= 24) {
            String a2 = LocaleUtils.getDefaultLocaleTags();
            if (!TextUtils.isEmpty(a2)) {
                Bundle bundle2 = intent.hasExtra("com.android.browser.headers") ? intent.getBundleExtra("com.android.browser.headers") : new Bundle();
                if (!bundle2.containsKey("Accept-Language")) {
                    bundle2.putString("Accept-Language", a2);
                    intent.putExtra("com.android.browser.headers", bundle2);
                }
            }
        }
        // On API 34+ basic ActivityOptions are created if none exist, so host is non-null
        // afterward with share identity off.
        if (i10 >= 34) {
            if (((ActivityOptions) this.host) == null) {
                this.host = ActivityOptions.makeBasic();
            }
            ((ActivityOptions) this.host).setShareIdentityEnabled(false);
        }
        ActivityOptions activityOptions = (ActivityOptions) this.host;
        if (activityOptions != null) {
            activityOptions.toBundle();
        }
        return intent;
    }

    // Reads one module (optionally transposed) and shifts it into the low bit of the accumulator.
    public int getMask(int i10, int i11, int i12) {
        BitMatrix bitMatrix = (BitMatrix) this.data;
        // Example: accumulator 0b101 with the module set gives 0b1011, unset gives 0b1010.
        // BitMatrix.get takes x then y, so dirty swaps which argument is the column.
        return (this.dirty ? bitMatrix.get(i11, i10) : bitMatrix.get(i10, i11)) ? (i12 << 1) | 1 : i12 << 1;
    }

    /**
     * Runs under the Cache lock so the editor check, flag update and directory creation see one
     * consistent entry.
     */
    public final File getFile() {
        synchronized ((Cache) this.host) {
            DiskCacheEntry diskCacheEntry = (DiskCacheEntry) this.data;
            if (diskCacheEntry.currentEditor != this) {
                throw new IllegalStateException();
            }
            // The constructor allocated this array only for an entry that was not readable then;
            // slot 0 is marked as written.
            if (!diskCacheEntry.readable) {
                ((boolean[]) this.cache)[0] = true;
            }
            // The directory is created before the file is returned so the caller can open it for
            // writing even when it does not yet exist.
            File file = diskCacheEntry.dirtyFiles[0];
            ((Cache) this.host).directory.mkdirs();
            return file;
        }
    }

    // Returns per-table changes (1 = now observed, 2 = no longer observed, 0 = unchanged), or null if nothing changed.
    public int[] getChanges() {
        boolean z10;
        synchronized (this) {
            if (!this.dirty) {
                return null;
            }
            int i11 = 0;
            // Example: counts {1, 0} with states {false, true} give {1, 2} and states become
            // {true, false}; the next call returns null until a count crosses zero again.
            for (long j10 : (long[]) this.data) {
                if (j10 > 0) {
                    z10 = true;
                } else {
                    z10 = false;
                }
                boolean[] states = (boolean[]) this.cache;
                if (z10 != states[i11]) {
                    ((int[]) this.host)[i11] = z10 ? 1 : 2;
                } else {
                    ((int[]) this.host)[i11] = 0;
                }
                states[i11] = z10;
                i11++;
            }
            this.dirty = false;
            // A clone is returned because host is reused as the buffer on the next call.
            return (int[]) ((int[]) this.host).clone();
        }
    }

    /**
     * Example: increment(2, 2) on fresh counts raises count 2 to 1 (returns true, sets dirty) and
     * then to 2. Each id must be below the size given to the constructor.
     */
    public boolean increment(int... tableIds) {
        boolean z10;
        Intrinsics.checkNotNullParameter(tableIds, "tableIds");
        synchronized (this) {
            int length = tableIds.length;
            z10 = false;
            long[] jArr = (long[]) this.data;
            int i10 = 0;
            while (i10 < length) {
                if (jArr[tableIds[i10]]++ == 0) {
                    z10 = true;
                    this.dirty = true;
                }
                i10++;
            }
        }
        return z10;
    }

    /**
     * Mirror of increment: only a drop from 1 to 0 returns true and sets dirty.
     */
    public boolean decrement(int... tableIds) {
        boolean z10;
        Intrinsics.checkNotNullParameter(tableIds, "tableIds");
        synchronized (this) {
            int length = tableIds.length;
            z10 = false;
            long[] jArr = (long[]) this.data;
            int i10 = 0;
            while (i10 < length) {
                if (jArr[tableIds[i10]]-- == 1) {
                    z10 = true;
                    this.dirty = true;
                }
                i10++;
            }
        }
        return z10;
    }

    /**
     * Reads both 15-bit copies of the format information and caches the decoded result in host, so
     * later calls return it at once.
     */
    public final FormatInfo readFormatInfo() throws FormatException {
        FormatInfo s3;
        if (((FormatInfo) this.host) != null) {
            return (FormatInfo) this.host;
        }
        int i12 = 0;
        // First copy: x 0..5 on row 8, then (7,8), (8,8), (8,7), then rows 5..0 in column 8,
        // giving 6 + 3 + 6 = 15 bits.
        for (int i13 = 0; i13 < 6; i13++) {
            i12 = getMask(i13, 8, i12);
        }
        int mask = getMask(8, 7, getMask(8, 8, getMask(7, 8, i12)));
        for (int i14 = 5; i14 >= 0; i14--) {
            mask = getMask(8, i14, mask);
        }
        BitMatrix bitMatrix = (BitMatrix) this.data;
        int i15 = bitMatrix.getHeight();
        // Second copy: column 8 from the bottom row up to height - 7 (7 bits), then row 8 from x =
        // height - 8 to the edge (8 bits); for height 21 that is rows 20..14 and x 13..20.
        int i16 = i15 - 7;
        int i17 = i15 - 1;
        int i18 = 0;
        while (true) {
            if (i17 < i16) {
                break;
            }
            i18 = getMask(8, i17, i18);
            i17--;
        }
        for (int i19 = i15 - 8; i19 < i15; i19++) {
            i18 = getMask(i19, 8, i18);
        }
        // If neither copy decodes, both are XORed with the same constant and tried once more; a
        // null outcome is stored in host too, so the next call repeats the work before throwing.
        FormatInfo s4 = FormatInfo.decode(mask, i18);
        if (s4 == null) {
            s3 = FormatInfo.decode(mask ^ 21522, i18 ^ 21522);
        } else {
            s3 = s4;
        }
        this.host = s3;
        if (s3 != null) {
            return s3;
        }
        throw FormatException.getFormatInstance();
    }

    /**
     * The version comes from the matrix size and, from version 7 up, must be confirmed by an
     * encoded version block; only confirmed versions are cached.
     */
    public final Version readVersion() throws FormatException {
        if (((Version) this.cache) != null) {
            return (Version) this.cache;
        }
        int i11 = ((BitMatrix) this.data).getHeight();
        // Example: height 21 gives (21 - 17) / 4 = 1 and height 45 gives 7; versions up to 6
        // return straight from the size, uncached.
        int i12 = (i11 - 17) / 4;
        if (i12 <= 6) {
            return Version.getVersionForNumber(i12);
        }
        // Reads 18 bits: for rows 5..0, x runs from height - 9 down to height - 11, e.g. x 36..34
        // for height 45.
        int i13 = i11 - 11;
        int i14 = 0;
        for (int i15 = 5; i15 >= 0; i15--) {
            for (int i16 = i11 - 9; i16 >= i13; i16--) {
                i14 = getMask(i16, i15, i14);
            }
        }
        // A decoded version is accepted only if its dimension (4 * number + 17) matches the matrix.
        Version b2 = FormatInfo.decodeVersion(i14);
        if (b2 != null && b2.getVersionNumber() * 4 + 17 == i11) {
            this.cache = b2;
            return b2;
        }
        // Fallback reads the same block with x and y swapped; a failed match there throws
        // FormatException.
        int i17 = 0;
        for (int i18 = 5; i18 >= 0; i18--) {
            for (int i19 = i11 - 9; i19 >= i13; i19--) {
                i17 = getMask(i18, i19, i17);
            }
        }
        Version b5 = FormatInfo.decodeVersion(i17);
        if (b5 == null || b5.getVersionNumber() * 4 + 17 != i11) {
            throw FormatException.getFormatInstance();
        }
        this.cache = b5;
        return b5;
    }

    /**
     * Toggles every module the cached format info's mask selects; a second call flips the same
     * modules back.
     */
    public final void applyMask() {
        if (((FormatInfo) this.host) != null) {
            int i10 = ((FormatInfo) this.host).dataMask;
            // dataMask indexes this table; isMasked gets row i13 and column i14, while flip takes
            // x first, hence flip(i14, i13).
            int[] masks = LogHelper.values(8);
            int i11 = masks[i10];
            BitMatrix bitMatrix = (BitMatrix) this.data;
            int i12 = bitMatrix.getHeight();
            for (int i13 = 0; i13 < i12; i13++) {
                for (int i14 = 0; i14 < i12; i14++) {
                    if (LogHelper2.isMasked(i11, i13, i14)) {
                        bitMatrix.flip(i14, i13);
                    }
                }
            }
        }
    }

    /**
     * The three factories pass this as owner with a key and default; they differ only in boxed
     * type and the numeric type code given to FlagValue.
     */
    public final FlagValue newLongSetting(String str, long j10) {
        Long valueOf = Long.valueOf(j10);
        Object obj = FlagValue.LOCK;
        return new FlagValue(this, str, valueOf, 0);
    }

    public final FlagValue newStringSetting(String str, String str2) {
        Object obj = FlagValue.LOCK;
        return new FlagValue(this, str, str2, 3);
    }

    public final FlagValue newBooleanSetting(String str, boolean z10) {
        Boolean valueOf = Boolean.valueOf(z10);
        Object obj = FlagValue.LOCK;
        return new FlagValue(this, str, valueOf, 2);
    }

    /**
     * Kind 5: the preference is read once, then served from cache, so later changes made elsewhere
     * are not seen; a missing key caches null.
     */
    public final String getString2() {
        if (!this.dirty) {
            this.dirty = true;
            this.cache = ((PreferenceSource) this.host).getPreferences().getString((String) this.data, (String) null);
        }
        return (String) this.cache;
    }

    /**
     * apply() updates SharedPreferences in memory at once and persists in the background; cache is
     * refreshed for getString2.
     */
    public final void setString(String str) {
        SharedPreferences.Editor edit = ((PreferenceSource) this.host).getPreferences().edit();
        edit.putString((String) this.data, str);
        edit.apply();
        this.cache = str;
    }

    /**
     * Only kind 0 picks between two fixed labels by its flag; all other kinds use Object.toString.
     */
    public final String toString() {
        switch (this.kind) {
            case 0:
                if (this.dirty) {
                    return "personal";
                }
                return "k3";
            default:
                return super.toString();
        }
    }


    /**
     * Kind 4: one slot per table id, so valid ids are 0 to i10 - 1; counts start at zero and
     * states at false.
     */
    public Credentials(int i10) {
        this.kind = 4;
        this.data = new long[i10];
        this.cache = new boolean[i10];
        this.host = new int[i10];
    }

    public Credentials(Cache cache, DiskCacheEntry diskCacheEntry) {
        this.kind = 3;
        this.host = cache;
        this.data = diskCacheEntry;
        this.cache = diskCacheEntry.readable ? null : new boolean[cache.valueCount];
    }


    /**
     * Kind 0: user and pass must be non-null; the flag picks the toString label.
     */
    public Credentials(String str, String str2, boolean z10, String str3) {
        this.kind = 0;
        Intrinsics.checkNotNullParameter(str, "user");
        Intrinsics.checkNotNullParameter(str2, "pass");
        this.data = str;
        this.cache = str2;
        this.dirty = z10;
        this.host = str3;
    }


    /**
     * Kind 1: host and cache start null, so format and version are computed on first use; dirty
     * starts false, so reads are not transposed.
     */
    public Credentials(BitMatrix bitMatrix) throws FormatException {
        this.kind = 1;
        int i10 = bitMatrix.getHeight();
        // The matrix size must be at least 21 and leave remainder 1 when divided by 4, e.g. 21, 25
        // or 29; any other size throws FormatException.
        if (i10 >= 21 && (i10 & 3) == 1) {
            this.data = bitMatrix;
        } else {
            throw FormatException.getFormatInstance();
        }
    }

    /**
     * Kind 2: host stays null until buildIntent needs ActivityOptions on API 34+.
     */
    public Credentials() {
        this.kind = 2;
        this.data = new Intent("android.intent.action.VIEW");
        this.cache = new CustomTabColorSchemeParams.Builder();
        this.dirty = true;
    }

    public Credentials(Uri uri, String str, String str2, boolean z10, boolean z11) {
        this.kind = 6;
        this.host = uri;
        this.data = str;
        this.cache = str2;
        this.dirty = z10;
    }
}
