/*
 * Client-side Binder proxy that sends a success payload or a failure message to a remote callback
 * as one-way transactions.
 */
package app.core;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class RemoteServiceProxy2 implements WorkManagerImplCallback {
    /**
     * Must be set before either method is called; nothing here assigns it.
     */
    public IBinder remote;

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }

    @Override
    public final void onFailure(String str) throws RemoteException {
        Parcel parcelObtain = Parcel.obtain();
        try {
            parcelObtain.writeInterfaceToken(WorkManagerImplCallback.DESCRIPTOR);
            parcelObtain.writeString(str);
            // Code 2 carries a failure message and code 1 a success payload. Flag 1 is
            // FLAG_ONEWAY, so no reply parcel is passed and the call does not wait.
            this.remote.transact(2, parcelObtain, null, 1);
        } finally {
            // Recycled even when transact throws.
            parcelObtain.recycle();
        }
    }

    @Override
    public final void onSuccess(byte[] bArr) throws RemoteException {
        Parcel parcelObtain = Parcel.obtain();
        try {
            parcelObtain.writeInterfaceToken(WorkManagerImplCallback.DESCRIPTOR);
            parcelObtain.writeByteArray(bArr);
            this.remote.transact(1, parcelObtain, null, 1);
        } finally {
            parcelObtain.recycle();
        }
    }
}
