/*
 * Marker extending Android's IInterface; declares nothing of its own.
 */
package app.core;

import android.os.IInterface;

public interface RemoteInterface extends IInterface {
}
