/*
 * Continuation base for coroutines restricted to the empty context: construction rejects a
 * completion with any other context, and getContext always returns the empty one.
 */
package app.core;

import kotlin.coroutines.Continuation;

public abstract class RestrictedCoroutine extends ContinuationBase {
    public RestrictedCoroutine(Continuation completion) {
        super(completion);
        // A null completion passes, as does one already in the empty context.
        if (completion == null || completion.getContext() == EmptyContext.INSTANCE) {
            return;
        }
        throw new IllegalArgumentException("Coroutines with restricted suspension must have EmptyCoroutineContext");
    }

    @Override
    public final CoroutineContext2 getContext() {
        return EmptyContext.INSTANCE;
    }
}
