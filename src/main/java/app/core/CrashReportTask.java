/*
 * A Runnable that defers one of two static CrashlyticsCore routines, passing the stored core and
 * throwable to it when run. This lets the call be posted anywhere a Runnable is accepted.
 */
package app.core;

import com.google.firebase.crashlytics.internal.common.CrashlyticsCore;

public final class CrashReportTask implements Runnable {

    public final int mode;
    public final CrashlyticsCore core;
    public final Throwable error;

    public CrashReportTask(CrashlyticsCore core, Throwable error, int mode) {
        this.mode = mode;
        this.core = core;
        this.error = error;
    }

    @Override
    public final void run() {
        // Mode 0 calls h; every other mode value, not only 1, calls c.
        switch (mode) {
            case 0:
                CrashlyticsCore.h(core, error);
                return;
            default:
                CrashlyticsCore.c(core, error);
        }
    }
}
