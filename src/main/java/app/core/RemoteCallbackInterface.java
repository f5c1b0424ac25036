/*
 * Marker interface for a binder interface that adds nothing to IInterface.
 */
package app.core;

import android.os.IInterface;

public interface RemoteCallbackInterface extends IInterface {}
