/*
 * Parcelable record of a full-span item in a staggered grid: its position, gap direction, an
 * unwanted-gap flag and the per-span gaps. writeToParcel writes them in a fixed order, and the
 * CREATOR paired with it is built with selector 12.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public final class StaggeredFullSpanItem implements Parcelable {
   public static final Parcelable.Creator<StaggeredFullSpanItem> CREATOR = new RecyclerStateCreator(12);
   public int[] gapPerSpan;
   public int gapDirection;
   public boolean hasUnwantedGapAfter;
   public int position;

   @Override
   public final int describeContents() {
      return 0;
   }

   @Override
   public final String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("FullSpanItem{mPosition=");
      sb.append(this.position);
      sb.append(", mGapDir=");
      sb.append(this.gapDirection);
      sb.append(", mHasUnwantedGapAfter=");
      sb.append(this.hasUnwantedGapAfter);
      sb.append(", mGapPerSpan=");
      sb.append(Arrays.toString(this.gapPerSpan));
      sb.append('}');
      return sb.toString();
   }

   @Override
   public final void writeToParcel(Parcel out, int flags) {
      out.writeInt(this.position);
      out.writeInt(this.gapDirection);
      int hasUnwantedGapAfter;
      // The flag is written as an int, 1 for true and 0 for false.
      if(this.hasUnwantedGapAfter) {
         hasUnwantedGapAfter = 1;
      } else {
         hasUnwantedGapAfter = 0;
      }

      out.writeInt(hasUnwantedGapAfter);
      int[] gapPerSpan = this.gapPerSpan;
      // The length goes out before the array so a reader knows whether array data follows; null
      // and empty arrays both write only a 0.
      if(gapPerSpan != null && gapPerSpan.length > 0) {
         out.writeInt(gapPerSpan.length);
         out.writeIntArray(this.gapPerSpan);
      } else {
         out.writeInt(0);
      }
   }
}
