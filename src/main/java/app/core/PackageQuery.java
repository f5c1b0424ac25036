/*
 * Wraps a Context's PackageManager for application and package lookups and for checking whether
 * the current binder caller is an instant app.
 */
package app.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;

public final class PackageQuery {
    public final Context context;

    public PackageQuery(Context context) {
        this.context = context;
    }

    /**
     * Takes flags first and the package name second, the reverse of PackageManager's order. Throws
     * NameNotFoundException when the package is not installed.
     */
    public final ApplicationInfo getApplicationInfo2(int i, String str) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getApplicationInfo(str, i);
    }

    public final PackageInfo getPackageInfo2(int i, String str) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getPackageInfo(str, i);
    }

    public final boolean isCallerInstantApp() {
        // When the caller is this same process, the check runs against the own context instead of
        // resolving a uid.
        if (Binder.getCallingUid() == android.os.Process.myUid()) {
            return ApiCompat.isInstantApp(this.context);
        }
        // Otherwise the calling uid is resolved to a package name. An unsupported platform or a
        // null name yields false.
        if (LazyFactory.supportsInstantApps()) {
            String nameForUid = this.context.getPackageManager().getNameForUid(Binder.getCallingUid());
            if (nameForUid != null) {
                return this.context.getPackageManager().isInstantApp(nameForUid);
            }
        }
        return false;
    }
}
