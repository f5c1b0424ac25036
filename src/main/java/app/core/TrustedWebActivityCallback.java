/*
 * Binder interface whose descriptor is built at class load by replacing each dollar sign with a
 * dot.
 */
package app.core;

import android.os.IInterface;

public interface TrustedWebActivityCallback extends IInterface {
    public static final String DESCRIPTOR = "android$support$customtabs$trusted$ITrustedWebActivityCallback".replace('$', '.');
}
