/*
 * Holds a Parcelable snapshot of fragment manager state: fragment names, back-stack records and
 * index, the primary navigation name and saved states. writeToParcel flattens it, and the CREATOR
 * paired with it is built with selector 12.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.BackStackRecordState;

import java.util.ArrayList;

public final class FragmentManagerState implements Parcelable {
   public static final Parcelable.Creator<FragmentManagerState> CREATOR = new FragmentStateCreator(12);
   public ArrayList addedNames;
   public int backStackIndex;
   public BackStackRecordState[] backStackStates;
   public ArrayList fragmentNames;
   public ArrayList fragmentStates;
   public String primaryNavName;
   public ArrayList retainedNames;
   public ArrayList savedStates;

   @Override
   public final int describeContents() {
      return 0;
   }

   @Override
   public final void writeToParcel(Parcel dest, int flags) {
      // The order of these writes is the parcel layout; reading back in any other sequence would
      // put values into the wrong fields.
      dest.writeStringList(this.fragmentNames);
      dest.writeStringList(this.addedNames);
      Parcelable[] parcelableTemp = this.backStackStates;
      dest.writeTypedArray(parcelableTemp, flags);
      dest.writeInt(this.backStackIndex);
      dest.writeString(this.primaryNavName);
      dest.writeStringList(this.retainedNames);
      dest.writeTypedList(this.fragmentStates);
      dest.writeTypedList(this.savedStates);
   }
}
