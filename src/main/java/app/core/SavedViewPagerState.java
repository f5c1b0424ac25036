/*
 * Saved view state that appends a single Parcelable, the layout state, after the base state.
 * writeToParcel and the Parcel constructor must read and write in the same order. CREATOR is a
 * ParcelableCreator built with code 8.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.recyclerview.widget.RecyclerView;

public final class SavedViewPagerState extends ViewState {
    public static final Parcelable.Creator<SavedViewPagerState> CREATOR = new ParcelableCreator(8);

    public Parcelable layoutState;

    public SavedViewPagerState(Parcelable superState) {
        super(superState);
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeParcelable(this.layoutState, 0);
    }

    public SavedViewPagerState(Parcel in, ClassLoader loader) {
        super(in, loader);
        // Without a caller loader it falls back to the LayoutManager class loader to unparcel the
        // layout state.
        this.layoutState = in.readParcelable(loader != null ? loader : RecyclerView.LayoutManager.class.getClassLoader());
    }
}
