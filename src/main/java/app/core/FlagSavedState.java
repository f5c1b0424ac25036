/*
 * Saved view state that adds one boolean to its superclass state. The boolean is written as an int
 * after the superclass data and read back in the same order.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

public final class FlagSavedState extends ViewState
{
    public static final Parcelable.Creator<FlagSavedState> CREATOR;
    public boolean flag;
    
    static {
        CREATOR = new StateCreator(5);
    }
    
    public FlagSavedState(final Parcel parcel, final ClassLoader loader) {
        super(parcel, loader);
        if (loader == null) {
            FlagSavedState.class.getClassLoader();
        }
        // Any stored value other than 1 reads as false.
        this.flag = parcel.readInt() == 1;
    }
    
    public FlagSavedState(final Parcelable superState) {
        super(superState);
    }
    
    @Override
    public void writeToParcel(final Parcel parcel, final int n) {
        super.writeToParcel(parcel, n);
        parcel.writeInt(this.flag ? 1 : 0);
    }
}
