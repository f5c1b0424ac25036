/*
 * Binder interface through which a call reports either an error message or a response as raw
 * bytes.
 */
package app.core;

import android.os.IInterface;
import android.os.RemoteException;

public interface WorkManagerImplCallback extends IInterface {
    /**
     * The '$' characters are replaced with '.' to form the descriptor string.
     */
    public static final String DESCRIPTOR = "androidx$work$multiprocess$IWorkManagerImplCallback".replace('$', '.');

    void onFailure(String error) throws RemoteException;

    void onSuccess(byte[] response) throws RemoteException;
}
