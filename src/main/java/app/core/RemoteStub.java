/*
 * Base for a Binder service stub: it registers itself as the local interface under the given
 * descriptor and sends incoming transactions to dispatchTransact, which subclasses implement.
 */
package app.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteStub extends Binder implements IInterface {
    public RemoteStub(String name) {
        attachInterface(this, name);
    }

    @Override // android.os.IInterface
    public final IBinder asBinder() {
        return this;
    }

    @Override // android.os.Binder
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes above Binder's last user-call code go to Binder's own handling first, and dispatch
        // runs only if Binder does not handle them. User codes must carry this descriptor in the
        // parcel, or enforceInterface throws.
        if (code > 16777215) {
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            data.enforceInterface(getInterfaceDescriptor());
        }
        return dispatchTransact(code, data, reply, flags);
    }

    public abstract boolean dispatchTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException;
}
