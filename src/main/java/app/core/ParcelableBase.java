/*
 * Base for parcelable entities, reporting no special contents such as file descriptors.
 */
package app.core;

public abstract class ParcelableBase implements ParcelableEntity {
   @Override
   public final int describeContents() {
      return 0;
   }
}
