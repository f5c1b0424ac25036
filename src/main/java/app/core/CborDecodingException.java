/*
 * Signals a CBOR decoding failure, either wrapping a cause under a fixed message or carrying a
 * custom message.
 */
package app.core;

import java.io.IOException;

public final class CborDecodingException extends IOException {
    public CborDecodingException(Exception cause) {
        super("Error in decoding CborValue from bytes", cause);
    }

    public CborDecodingException(String message) {
        super(message);
    }
}
