/*
 * Parcelable wrapper around one long, whose equality, hash and parcel form depend on that value
 * alone.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public final class LongParcelable implements Parcelable {
    public static final Parcelable.Creator<LongParcelable> CREATOR = new ParcelCreatorFactory(7);

    public final long value;

    public LongParcelable(long j) {
        this.value = j;
    }

    @Override // android.os.Parcelable
    public final int describeContents() {
        return 0;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LongParcelable)) {
            return false;
        }
        return this.value == ((LongParcelable) obj).value;
    }

    public final int hashCode() {
        // The result equals 31 plus Long.hashCode(value), so equal values always hash alike.
        return Arrays.hashCode(new Object[]{Long.valueOf(this.value)});
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int i) {
        // Only the long is written, so the creator has to read back exactly one long to match.
        parcel.writeLong(this.value);
    }
}
