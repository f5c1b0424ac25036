/*
 * Carries the throwable that ended an operation; the constructor's not-null check rejects a null
 * throwable.
 */
package app.core;

public final class FailedResult extends BaseMessageCodec
{
    public final Throwable exception;
    
    public FailedResult(final Throwable finalException) {
        super();
        Intrinsics.checkNotNullParameter((Object)finalException, "finalException");
        this.exception = finalException;
    }
}
