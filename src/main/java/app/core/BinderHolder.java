/*
 * A minimal BinderInterface whose asBinder returns whatever binder was assigned, or null before
 * assignment.
 */
package app.core;

import android.os.IBinder;

public final class BinderHolder implements BinderInterface {
   public IBinder binder;

   @Override
   public final IBinder asBinder() {
      return this.binder;
   }
}
