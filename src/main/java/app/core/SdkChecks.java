/*
 * Evaluates once, at class initialization, whether the device runs API level 28 or newer.
 */
package app.core;

import android.os.Build;

public abstract class SdkChecks {
    public static final boolean isPieOrLater = Build.VERSION.SDK_INT >= 28;
}
