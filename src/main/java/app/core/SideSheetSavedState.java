/*
 * Saved view state that adds one int, the sheet state, after the parent's data. The parcel
 * constructor reads that int after super has read the parent's part, which matches the order
 * writeToParcel writes them.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.AbsSavedState;

import com.google.android.material.sidesheet.SideSheetBehavior;

public final class SideSheetSavedState extends ViewState {
    public static final Parcelable.Creator<SideSheetSavedState> CREATOR = new SavedStateCreator(9);
    public final int sheetState;

    public SideSheetSavedState(Parcel parcel, ClassLoader classLoader) {
        super(parcel, classLoader);
        this.sheetState = parcel.readInt();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeInt(this.sheetState);
    }

    public SideSheetSavedState(SideSheetBehavior sideSheetBehavior) {
        // Starting from EMPTY_STATE means no parent superstate is nested inside this one.
        super(AbsSavedState.EMPTY_STATE);
        this.sheetState = sideSheetBehavior.h;
    }
}
