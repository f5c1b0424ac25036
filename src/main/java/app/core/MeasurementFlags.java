/*
 * Declares one static boolean setting, default false, under a fixed key. It is read from a
 * Credentials object built on a content URI.
 */
package app.core;

import android.net.Uri;

public final class MeasurementFlags implements MeasurementModule {
    public static final FlagValue measurementServiceFlag;

    static {
        Uri uri = UriBuilder.contentUri("com.google.android.gms.measurement");
        Credentials config = new Credentials(uri, "", "", true, true);
        measurementServiceFlag = config.newBooleanSetting("measurement.chimera.parameter.service", false);
    }
}
