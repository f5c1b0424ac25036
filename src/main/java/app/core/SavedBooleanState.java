/*
 * Saved view state that carries one boolean on top of the parent state. The parcel constructor
 * reads it back as an int, with 1 meaning true, in the same position writeToParcel writes it,
 * after the parent's data.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

public final class SavedBooleanState extends ViewState {
   public static final Parcelable.Creator<SavedBooleanState> CREATOR = new ViewStateCreator(2);
   public boolean enabled;

   public SavedBooleanState(Parcel parcel, ClassLoader loader) {
      super(parcel, loader);
      this.enabled = parcel.readInt() == 1;
   }

   @Override
   public final void writeToParcel(Parcel parcel, int flags) {
      super.writeToParcel(parcel, flags);
      parcel.writeInt(this.enabled ? 1 : 0);
   }

   /**
    * Used when saving: enabled keeps its default false until the caller sets it.
    */
   public SavedBooleanState(Parcelable superState) {
      super(superState);
   }
}
