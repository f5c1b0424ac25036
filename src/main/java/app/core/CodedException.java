/*
 * Checked exception that carries an integer code together with a message and an
 * IllegalArgumentException cause.
 */
package app.core;

public final class CodedException extends Exception {
    public final int code;

    public CodedException(String str, int i, IllegalArgumentException illegalArgumentException) {
        super(str, illegalArgumentException);
        this.code = i;
    }
}
