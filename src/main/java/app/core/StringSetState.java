/*
 * Saved state holding a set of strings. writeToParcel writes the count and then the strings as an
 * array, and the parcel constructor reads them back in that order into a new HashSet.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class StringSetState extends SavedStateBase {
   public static final Parcelable.Creator<StringSetState> CREATOR = new ParcelCreatorFactory(19);
   public Set savedTags;

   public StringSetState(Parcel parcel) {
      super(parcel, 0);
      int count = parcel.readInt();
      this.savedTags = new HashSet();
      // The array is presized from the count so readStringArray can fill it, and any duplicates
      // collapse once added to the set.
      String[] values = new String[count];
      parcel.readStringArray(values);
      Collections.addAll(this.savedTags, values);
   }

   @Override
   public final void writeToParcel(Parcel parcel, int flags) {
      super.writeToParcel(parcel, flags);
      parcel.writeInt(this.savedTags.size());
      Set tags = this.savedTags;
      parcel.writeStringArray((String[])tags.toArray(new String[tags.size()]));
   }

   /**
    * Used when saving: savedTags is not assigned here, so it must be set before writeToParcel
    * runs.
    */
   public StringSetState(Parcelable superState) {
      super(superState);
   }
}
