package app.core;

import android.app.Notification;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder proxy for {@link NotificationService}.
 */
public final class NotificationServiceProxy implements NotificationService {
    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }

    public void enqueueNotification(String pkgName, Notification notification) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            // Write order and the constant ints must match what the remote side reads. Reordering
            // breaks unmarshalling.
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeString(pkgName);
            data.writeInt(0x00000003);
            data.writeString(null);
            data.writeInt(0x00000001);       // non-null marker for the Notification written next
            notification.writeToParcel(data, 0);
            // oneway: remote.transact returns without waiting for the remote side.
            remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            // Recycled even if transact throws. A oneway call has no reply parcel to recycle.
            data.recycle();
        }
    }
}
