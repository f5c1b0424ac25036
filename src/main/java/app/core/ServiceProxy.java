/*
 * Client-side binder proxy for RemoteService, built from a binder and a descriptor string.
 */
package app.core;

import android.os.IBinder;

public final class ServiceProxy extends BinderProxyBase implements RemoteService {
    public ServiceProxy(IBinder iBinder, String str) {
        super(iBinder, str);
    }
}
