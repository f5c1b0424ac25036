/*
 * Binder stub that receives a success-or-failure callback across processes and resumes a suspended
 * call with the outcome. onTransact decodes each incoming call and dispatches it to onSuccess or
 * onFailure, which complete the continuation with the bytes or with a failure. asInterface returns
 * this local object when the caller is in-process and a proxy otherwise.
 */
package app.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public final class ResultCallbackStub extends Binder implements WorkManagerImplCallback {
    public final ResumableCall continuation;

    public ResultCallbackStub(ResumableCall continuation) {
        this.continuation = continuation;
        attachInterface(this, WorkManagerImplCallback.DESCRIPTOR);
    }

    public static WorkManagerImplCallback asInterface(IBinder iBinder) {
        String str = WorkManagerImplCallback.DESCRIPTOR;
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface(str);
        // A binder from another process has no local interface, so calls go through a proxy that
        // holds the remote binder.
        if (queryLocalInterface == null || !(queryLocalInterface instanceof WorkManagerImplCallback)) {
            RemoteServiceProxy2 proxy = new RemoteServiceProxy2();
            proxy.remote = iBinder;
            return proxy;
        }
        return (WorkManagerImplCallback) queryLocalInterface;
    }

    @Override // android.os.IInterface
    public final IBinder asBinder() {
        return this;
    }

    @Override // android.os.Binder
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        String str = WorkManagerImplCallback.DESCRIPTOR;
        // Only user call codes (1 to 16777215) must carry the descriptor header; system codes skip
        // the check.
        if (code >= 1 && code <= 16777215) {
            data.enforceInterface(str);
        }
        // Binder's standard interface query: replying with the descriptor lets the caller confirm
        // which interface this is.
        if (code == 1598968902) {
            reply.writeString(str);
            return true;
        }
        if (code == 1) {
            onSuccess(data.createByteArray());
            return true;
        }
        if (code != 2) {
            return super.onTransact(code, data, reply, flags);
        }
        onFailure(data.readString());
        return true;
    }

    @Override // app.core.WorkManagerImplCallback
    public final void onFailure(String message) {
        // The message becomes a RuntimeException, which Results.failure wraps before the
        // continuation is resumed.
        this.continuation.resumeWith(Results.failure(new RuntimeException(message)));
    }

    @Override // app.core.WorkManagerImplCallback
    public final void onSuccess(byte[] response) {
        NullChecks.checkParameter(response, "response");
        this.continuation.resumeWith(response);
    }
}
