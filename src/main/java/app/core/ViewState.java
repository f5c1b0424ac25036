/*
 * Parcelable base for saved view state that carries the parent's state along. EMPTY means there is
 * no parent state: passing it to the constructor stores null, null is written to the parcel, and a
 * null entry read from a parcel is stored as EMPTY.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class ViewState implements Parcelable {
    public static final BasicWrapper EMPTY = new BasicWrapper();
    public static final Parcelable.Creator<ViewState> CREATOR = new SavedStateCreator(0);
    public final Parcelable superState;

    public ViewState() {
        this.superState = null;
    }

    @Override // android.os.Parcelable
    public final int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(this.superState, i);
    }

    public ViewState(Parcelable parcelable) {
        // Callers with no parent state must pass EMPTY, because null is rejected.
        if (parcelable == null) {
            throw new IllegalArgumentException("superState must not be null");
        }
        this.superState = parcelable == EMPTY ? null : parcelable;
    }

    public ViewState(Parcel parcel, ClassLoader classLoader) {
        // Reading with the given class loader allows custom parent state classes to be restored.
        Parcelable parcelable = parcel.readParcelable(classLoader);
        this.superState = parcelable == null ? EMPTY : parcelable;
    }
}
