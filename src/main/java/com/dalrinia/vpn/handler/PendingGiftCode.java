package com.dalrinia.vpn.handler;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import android.net.Uri;

import java.util.List;
import java.util.Locale;

/**
 * Persists a pending gift/promo code in MMKV across launches and recognizes gift
 * codes in deep links, free text and manually entered fields.
 */
public final class PendingGiftCode {

    public static final PendingGiftCode INSTANCE = new PendingGiftCode();

    private static final String KEY = "gift_pending_code";
    /** One-shot marker set by [markClipboardChecked]. */
    private static final String KEY_CLIPBOARD_CHECKED = "gift_clipboard_checked";

    private PendingGiftCode() {
    }

    /**
     * Whether the clipboard has already been checked for a gift code.
     */
    public boolean clipboardChecked() {
        // Defaults to false when the marker was never written.
        return MmkvManager.INSTANCE.decodeSettingsBool(KEY_CLIPBOARD_CHECKED, false);
    }

    public void markClipboardChecked() {
        MmkvManager.INSTANCE.encodeSettings(KEY_CLIPBOARD_CHECKED, true);
    }

    /**
     * Gift code shape: prefix, two groups of four letters/digits and an optional
     * third group; case-insensitive. [find] picks the code out of a larger string,
     * [matchEntire] validates a whole field.
     */
    private static final Regex CODE =
            new Regex("(?i)\\bBRIGHT-[A-Z0-9]{4}-[A-Z0-9]{4}(?:-[A-Z0-9]{4})?\\b");

    /**
     * Extracts + canonicalizes a gift code out of [uri], or null when the
     * link does not carry one. Accepted shapes:
     *  - http(s) on the app's web hosts: `/ref/<CODE>`
     *  - otherwise, host `gift`: first path segment, or the `code` query parameter
     */
    public String fromUri(Uri uri) {
        if (uri == null) return null;
        String rawScheme = uri.getScheme();
        if (rawScheme == null) return null;
        // Scheme and host are lower-cased so matching ignores case. A null host matches no branch.
        String scheme = rawScheme.toLowerCase(Locale.ROOT);
        String host = uri.getHost();
        if (host != null) {
            host = host.toLowerCase(Locale.ROOT);
        }
        String codePart = null;
        boolean webScheme = Intrinsics.areEqual(scheme, "https") || Intrinsics.areEqual(scheme, "http");
        boolean appHost = Intrinsics.areEqual(host, "brightvpn.example")
                || Intrinsics.areEqual(host, "app.brightvpn.example")
                || Intrinsics.areEqual(host, "www.brightvpn.example");
        if (webScheme && appHost) {
            java.util.List<String> segs = uri.getPathSegments();
            // On the web hosts only /ref/<code> counts and further segments are ignored. Any other
            // first segment gives null.
            if (segs.size() >= 2 && StringsKt.equals(segs.get(0), "ref", true)) {
                codePart = segs.get(1);
            }
        } else if (Intrinsics.areEqual(host, "gift")) {
            java.util.List<String> segs = uri.getPathSegments();
            // The first path segment takes precedence, and the code query parameter is read only
            // when the path is empty.
            Object segObj = CollectionsKt.firstOrNull(segs); // May be null if path is empty
            codePart = (String) segObj;
            if (codePart == null) {
                codePart = uri.getQueryParameter("code");
            }
        }

        // The candidate must still contain the code shape; fromText extracts just the code from
        // any surrounding text.
        return codePart != null ? fromText(codePart) : null;
    }

    /**
     * Finds a gift code in free text and returns it upper-cased, or null when no
     * valid shape is present.
     */
    public String fromText(CharSequence text) {
        if (text == null || StringsKt.isBlank(text)) return null;
        // Only the first match is taken. Word boundaries stop a code that is glued to further
        // letters or digits from matching.
        MatchResult exactCodeMatch = CODE.find(text, 0);
        return exactCodeMatch != null ? exactCodeMatch.getValue().toUpperCase(Locale.ROOT) : null;
    }

    /**
     * Validates a manually entered gift code: the whole trimmed text must match
     * [CODE]. Returns the upper-cased code or null.
     */
    public String exactCode(CharSequence text) {
        if (text == null) return null;
        CharSequence takeUnless = StringsKt.trim(text);
        CharSequence trimmed = takeUnless;
        if (trimmed == null || trimmed.length() <= 0) return null;
        // Unlike fromText, surrounding text makes the field invalid. A code followed by a space
        // and a word returns null, while the code alone in lower case comes back upper-cased.
        MatchResult match = CODE.matchEntire(trimmed);
        return match != null ? match.getValue().toUpperCase(Locale.ROOT) : null;
    }

    public void set(String code) {
        // Stored as given, without validation or upper-casing.
        MmkvManager.INSTANCE.encodeSettings(KEY, code);
    }

    public String peek() {
        String codeOrNull = MmkvManager.INSTANCE.decodeSettingsString(KEY);
        // A blank stored value reads as no code but stays stored.
        return (codeOrNull != null && !StringsKt.isBlank(codeOrNull)) ? codeOrNull : null;
    }

    /** Reads and clears the pending code. */
    public String take() {
        String codeOrNull = MmkvManager.INSTANCE.decodeSettingsString(KEY);
        if (codeOrNull != null) {
            // A blank value is reported as null and is not removed.
            if (StringsKt.isBlank(codeOrNull)) {
                codeOrNull = null;
            }
            if (codeOrNull != null) {
                MmkvManager.INSTANCE.removeSettings(KEY);
                return codeOrNull;
            }
        }
        return null;
    }

}
