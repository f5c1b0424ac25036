/*
 * Unchecked IllegalArgumentException subtype built from a message, a cause, or both. The
 * String-only and String-with-Exception constructors reject a null message through a Kotlin
 * parameter check, which throws after the superclass call; the others pass whatever they receive
 * straight through.
 */
package app.core;

public class IllegalInputException extends IllegalArgumentException {
    public IllegalInputException(String message) {
        super(message);
        Intrinsics.checkNotNullParameter(message, "message");
    }

    public IllegalInputException(String message, Exception cause) {
        super(message, cause);
        Intrinsics.checkNotNullParameter(message, "message");
    }

    public IllegalInputException(String message, int i) {
        super(message);
    }

    public IllegalInputException(String message, Throwable cause) {
        super(message, cause);
    }

    public IllegalInputException(Throwable cause) {
        super(cause);
    }
}
