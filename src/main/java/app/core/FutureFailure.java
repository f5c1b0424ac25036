/*
 * Holds the Throwable that ended a future; cause.getClass() makes the constructor throw
 * NullPointerException for a null cause.
 */
package app.core;

public final class FutureFailure {
    static {
        new FutureFailure(new FailureThrowable("Failure occurred while trying to finish a future.", 0));
    }

    public final Throwable cause;

    public FutureFailure(Throwable cause) {
        boolean generateCauses = BaseFuture.generateCancellationCauses;
        cause.getClass();
        this.cause = cause;
    }
}
