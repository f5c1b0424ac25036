/*
 * Reads a typed Parcelable from a Bundle through the class-checked getParcelable overload.
 */
package app.core;

import android.os.Bundle;

public abstract class BundleCompat {
    public static <T> T getParcelable(Bundle bundle, String str, Class<T> cls) {
        return bundle.getParcelable(str, cls);
    }
}
