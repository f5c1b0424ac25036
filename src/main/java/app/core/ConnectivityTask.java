/*
 * Runnable that performs one of three steps on a gx2 connectivity monitor, chosen by kind: 0
 * records the current state and registers a CONNECTIVITY_CHANGE receiver, 1 unregisters that
 * receiver, and any other value re-reads the state and posts a dx2 notification when it changed.
 * The monitor's e flag records whether registration succeeded, which lets kind 1 skip
 * unregistering a receiver that was never registered.
 */
package app.core;

import android.content.IntentFilter;
import android.util.Log;

import app.core.dx2;
import app.core.gx2;
import app.core.zh3;

public final class ConnectivityTask implements Runnable {
    public final int kind;
    public final gx2 monitor;

    public ConnectivityTask(gx2 connectivityMonitor, int i) {
        this.kind = i;
        this.monitor = connectivityMonitor;
    }

    @Override
    public final void run() {
        switch (this.kind) {
        case 0:
            gx2 current = this.monitor;
            // Take the state before registering, so later runs of the default kind compare against
            // a fresh baseline rather than an outdated one.
            current.d = current.b();
            try {
                gx2 registering = this.monitor;
                registering.a.registerReceiver(registering.f, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
                this.monitor.e = true;
                break;
            } catch (SecurityException e) {
                if (Log.isLoggable("ConnectivityMonitor", 5)) {
                    Log.w("ConnectivityMonitor", "Failed to register", e);
                }
                this.monitor.e = false;
                break;
            }
        case 1:
            if (this.monitor.e) {
                // The flag is cleared before unregistering, so a second run of kind 1 does
                // nothing.
                this.monitor.e = false;
                gx2 unregistering = this.monitor;
                unregistering.a.unregisterReceiver(unregistering.f);
                break;
            }
            break;
        default:
            boolean wasConnected = this.monitor.d;
            gx2 updating = this.monitor;
            updating.d = updating.b();
            // A notification is posted only when the state flips, for example from connected to
            // disconnected; re-reading an unchanged state is silent.
            if (wasConnected != this.monitor.d) {
                Log.isLoggable("ConnectivityMonitor", 3);
                gx2 changed = this.monitor;
                boolean isConnected = changed.d;
                dx2 notifier = new dx2(changed, isConnected, 1);
                zh3.f().post(notifier);
                break;
            }
            break;
        }
    }
}
