/*
 * Client-side binder proxy for AidlInterface. Each call packs the interface token, a byte payload
 * and a callback into a Parcel and sends it as a one-way transaction: code 1 for requests and code
 * 2 for responses. The two methods differ only in that code.
 */
package app.core;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class RemoteServiceProxy implements AidlInterface {
    /**
     * Must be set before any call, since both send methods transact on it directly; asBinder
     * returns it as is.
     */
    public IBinder binder;

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }

    @Override
    public final void sendRequest(WorkManagerImplCallback callback, byte[] bArr) throws RemoteException {
        Parcel parcelObtain = Parcel.obtain();
        try {
            parcelObtain.writeInterfaceToken(AidlInterface.DESCRIPTOR);
            parcelObtain.writeByteArray(bArr);
            parcelObtain.writeStrongInterface(callback);
            // Flag 1 is FLAG_ONEWAY, so transact returns without waiting and no reply parcel is
            // passed.
            this.binder.transact(1, parcelObtain, null, 1);
        } finally {
            // Recycling in finally returns the parcel to the pool even when transact throws.
            parcelObtain.recycle();
        }
    }

    @Override
    public final void sendResponse(WorkManagerImplCallback callback, byte[] bArr) throws RemoteException {
        Parcel parcelObtain = Parcel.obtain();
        try {
            parcelObtain.writeInterfaceToken(AidlInterface.DESCRIPTOR);
            parcelObtain.writeByteArray(bArr);
            parcelObtain.writeStrongInterface(callback);
            this.binder.transact(2, parcelObtain, null, 1);
        } finally {
            parcelObtain.recycle();
        }
    }
}
