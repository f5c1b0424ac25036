/*
 * Receives an outcome: a result object via onSuccess, or an exception via onError.
 */
package app.core;

public interface ResultCallback {
    void onError(Exception exc);

    void onSuccess(Object obj);
}
