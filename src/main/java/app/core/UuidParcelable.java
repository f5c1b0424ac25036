/*
 * Parcelable carrying a work id, kept as a UUID's string form, and a ParcelableState.
 * writeToParcel writes the string and then the state, and the Parcel constructor reads them back
 * in that order, so the two must change together.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

public final class UuidParcelable implements Parcelable {
    public static final Parcelable.Creator<UuidParcelable> CREATOR = new IndexedParcelCreator(1);
    public final String workId;
    public final ParcelableState data;

    public UuidParcelable(UUID uuid, DataConfig configurationOptions) {
        this.workId = uuid.toString();
        this.data = new ParcelableState(configurationOptions);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.workId);
        this.data.writeToParcel(parcel, i);
    }

    public UuidParcelable(Parcel parcel) {
        this.workId = parcel.readString();
        this.data = new ParcelableState(parcel);
    }
}
