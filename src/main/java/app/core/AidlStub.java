/*
 * Binder stub that unpacks two incoming calls, each carrying a byte array and a callback binder,
 * and passes them to the WorkManagerService it must be, since it casts itself to that type. It
 * answers the interface-descriptor query itself and passes every other code to Binder.
 */
package app.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class AidlStub extends Binder implements AidlInterface {
    public static final int NO_FLAGS;

    static {
        NO_FLAGS = 0;
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        String str = AidlInterface.DESCRIPTOR;
        // User call codes 1 through 16777215 (0xFFFFFF) must carry the interface token;
        // enforceInterface throws on a mismatch.
        if (code >= 1 && code <= 16777215) {
            data.enforceInterface(str);
        }
        // 1598968902 is Binder's INTERFACE_TRANSACTION code, so the reply is just the descriptor.
        if (code == 1598968902) {
            reply.writeString(str);
            return true;
        }
        if (code != 1) {
            if (code != 2) {
                return super.onTransact(code, data, reply, flags);
            }
            // The array is read before the binder, so callers must write them in that order.
            byte[] byteArray = data.createByteArray();
            WorkManagerImplCallback callback = ResultCallbackStub.asInterface(data.readStrongBinder());
            ((WorkManagerService) this).observeRequest(callback, byteArray);
        } else {
            byte[] byteArray = data.createByteArray();
            WorkManagerImplCallback callback = ResultCallbackStub.asInterface(data.readStrongBinder());
            ((WorkManagerService) this).enqueueRequests(callback, byteArray);
        }
        return true;
    }
}
