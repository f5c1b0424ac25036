/*
 * Keeps shared registry instances in one static map, guarding lookup and bulk release with the
 * class lock.
 */
package app.core;

import android.content.Context;
import android.os.StrictMode;

import java.util.Iterator;

public abstract class SharedInstanceRegistry implements Releasable {
    public static final MapRegistry INSTANCES = new MapRegistry(0);

    public static SharedInstanceRegistry obtain(Context context, RegistryOptions options) {
        if (StrictModeGuard.isEnabled()) {
            throw null;
        }
        synchronized (SharedInstanceRegistry.class) {
            SharedInstanceRegistry existing = (SharedInstanceRegistry) INSTANCES.get(null);
            // Disk reads are permitted for the lookup, and the finally block restores the caller's
            // previous thread policy however the try exits.
            StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
            try {
                throw null;
            } finally {
                StrictMode.setThreadPolicy(policy);
            }
        }
    }

    /**
     * This is a synchronized static method, so it shares the class lock with obtain and the two
     * never interleave.
     */
    public static synchronized void releaseAll() {
        Iterator it = ((ValuesCollection) INSTANCES.values()).iterator();
        if (it.hasNext()) {
            ((SharedInstanceRegistry) it.next()).getClass();
            throw null;
        }
        INSTANCES.clear();
    }
}
