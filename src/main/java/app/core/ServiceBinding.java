/*
 * Pairs a ComponentName with an IBinder as two final fields fixed at construction.
 */
package app.core;

import android.content.ComponentName;
import android.os.IBinder;

public final class ServiceBinding {
    public final ComponentName component;
    public final IBinder binder;

    public ServiceBinding(ComponentName component, IBinder binder) {
        this.component = component;
        this.binder = binder;
    }
}
