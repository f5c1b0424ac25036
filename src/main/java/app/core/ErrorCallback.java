/*
 * Single-method callback that is handed an Exception through onError.
 */
package app.core;

public interface ErrorCallback {
    void onError(Exception ex);
}
