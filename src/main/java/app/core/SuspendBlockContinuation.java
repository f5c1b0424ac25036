/*
 * Wraps a two-argument block as a ContinuationBase step. resume calls the block with the channel
 * scope and continuation, and create rebuilds the wrapper around the same block for new settings.
 */
package app.core;

import kotlin.jvm.functions.Function2;

public class SuspendBlockContinuation extends ContinuationBase {

    public final CoroutineLambda block;

    public SuspendBlockContinuation(Function2 fn, FlowContext ctx, int limit, Scope parent) {
        super(ctx, limit, parent);
        this.block = (CoroutineLambda) fn;
    }

    @Override
    public Object resume(ChannelScope arg, SuspendContinuation cont) {
        Object result = ((Function2) block).invoke(arg, cont);
        // Any result other than the marker, null included, becomes VoidResult.INSTANCE, so the
        // block's value is never returned.
        if (result == SuspendMarker.COROUTINE_SUSPENDED)
            return result;
        return VoidResult.INSTANCE;
    }

    @Override
    public ContinuationBase create(FlowContext ctx, int limit, Scope parent) {
        return new SuspendBlockContinuation((Function2) this.block, ctx, limit, parent);
    }

    @Override
    public final String toString() {
        return "block[" + this.block + "] -> " + super.toString();
    }
}
