/*
 * Callback taking a result holder; its handler may throw any exception.
 */
package app.core;

public interface ExceptionalCallback {
    void handle(ResultHolder resultHolder) throws Exception;
}
