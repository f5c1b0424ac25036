/*
 * IOException that carries a message together with its underlying cause.
 */
package app.core;

import java.io.IOException;

public final class WrappedIOException extends IOException {
    public WrappedIOException(String str, Throwable th) {
        super(str, th);
    }
}
