package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.ArrayList;

/**
 * Parcelable state holding two optional int arrays, three flags and a list.
 */
public final class SavedStateData implements Parcelable {

    /**
     * Creates instances of {@link SavedStateData}.
     */
    public static final Parcelable.Creator<SavedStateData> CREATOR = new SavedStateCreator(13);

    public int startPosition;

    public int endPosition;

    /**
     * Length of {@link #spanSizes}; the array is only written when positive.
     */
    public int spanCount;

    /**
     * Written only when spanCount is positive. writeIntArray adds its own length, so the stream
     * holds the count twice.
     */
    public int[] spanSizes;

    /**
     * Length of {@link #itemIds}; the array is only written when positive.
     */
    public int itemCount;

    public int[] itemIds;

    public boolean expanded;

    public boolean enabled;

    public boolean checked;

    public ArrayList children;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // The write order here is the wire format. The reader must read the same sequence and read
        // each array only when its count is positive.
        dest.writeInt(startPosition);
        dest.writeInt(endPosition);
        dest.writeInt(spanCount);
        if (spanCount > 0) {
            dest.writeIntArray(spanSizes);
        }
        dest.writeInt(itemCount);
        if (itemCount > 0) {
            dest.writeIntArray(itemIds);
        }
        // Booleans are written as int 1 or 0.
        dest.writeInt(this.expanded ? 1 : 0);
        dest.writeInt(this.enabled ? 1 : 0);
        dest.writeInt(this.checked ? 1 : 0);
        dest.writeList(children);
    }
}
