/*
 * Binder interface whose DESCRIPTOR is built by replacing every '$' with '.'.
 */
package app.core;

import android.os.IInterface;

public interface ICustomTabsCallback extends IInterface {
    public static final String DESCRIPTOR = "android$support$customtabs$ICustomTabsCallback".replace('$', '.');
}
