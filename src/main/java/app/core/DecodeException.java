/*
 * Checked exception that carries only a message, so callers must catch or declare it.
 */
package app.core;

public final class DecodeException extends Exception {
    public DecodeException(String message) {
        super(message);
    }
}
