/*
 * Binder interface that extends IInterface and declares no methods of its own.
 */
package app.core;

import android.os.IInterface;

public interface ServiceBinderInterface extends IInterface {
}
