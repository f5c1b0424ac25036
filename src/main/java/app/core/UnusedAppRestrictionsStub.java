/*
 * Serves incoming Binder calls for the UnusedAppRestrictions interface by unpacking a callback and
 * passing it to UnusedAppRestrictionsBackportService.handleRequest. The constructor registers this
 * object under DESCRIPTOR, so callers in the same process get it directly. onTransact answers
 * interface queries, hands unknown codes to Binder, and handles the first call code itself.
 */
package app.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.core.content.UnusedAppRestrictionsBackportService;

public final class UnusedAppRestrictionsStub extends Binder implements UnusedAppRestrictions {

    public final UnusedAppRestrictionsBackportService service;

    public UnusedAppRestrictionsStub(UnusedAppRestrictionsBackportService service) {
        this.service = service;
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        String descriptor = DESCRIPTOR;
        // Codes 1 through 0xFFFFFF are user call codes, so their parcel must begin with the
        // interface token. System codes such as INTERFACE_TRANSACTION lie above this range and
        // skip the check.
        if (code >= 1 && code <= 0xFF_FF_FF) {
            data.enforceInterface(descriptor);
        }
        if (code == Binder.INTERFACE_TRANSACTION) {
            reply.writeString(descriptor);
            return true;
        }
        if (code != Binder.FIRST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        // The call carries a callback binder; use the local object if there is one, else a proxy.
        IBinder remote = data.readStrongBinder();
        UnusedAppRestrictionsCallback callback;
        if (remote == null) {
            callback = null;
        } else {
            IInterface local = remote.queryLocalInterface(UnusedAppRestrictionsCallback.DESCRIPTOR);
            if (local instanceof UnusedAppRestrictionsCallback) {
                callback = (UnusedAppRestrictionsCallback) local;
            } else {
                UnusedAppRestrictionsCallbackProxy proxy = new UnusedAppRestrictionsCallbackProxy();
                proxy.remote = remote;
                callback = proxy;
            }
        }
        // A call that carries a null callback binder is acknowledged without reaching the service.
        if (callback == null) {
            return true;
        }
        service.handleRequest(callback);
        return true;
    }
}
