/*
 * Runnable that calls one of two static CrashlyticsCore entry points with a stored core and
 * settings provider, chosen by a selector fixed at construction.
 */
package app.core;

import com.google.firebase.crashlytics.internal.common.CrashlyticsCore;
import com.google.firebase.crashlytics.internal.settings.SettingsProvider;

public final class CrashlyticsRunnable implements Runnable {
    public final int which;
    public final CrashlyticsCore core;
    public final SettingsProvider provider;

    public CrashlyticsRunnable(CrashlyticsCore crashlyticsCore, SettingsProvider settingsProvider, int which) {
        this.which = which;
        this.core = crashlyticsCore;
        this.provider = settingsProvider;
    }

    @Override
    public final void run() {
        // 0 selects j; any other value selects f.
        switch (this.which) {
            case 0:
                CrashlyticsCore.j(this.core, this.provider);
                break;
            default:
                CrashlyticsCore.f(this.core, this.provider);
                break;
        }
    }
}
