/*
 * Wraps an upstream flow in a channel-backed flow and leaves the actual emission to collectTo,
 * which subclasses implement. collectChannel adapts a receive channel into a collector for
 * collectTo. collect takes a fast path when capacity is -3: it runs collectTo directly or under a
 * changed context. For every other capacity it defers to the parent's channel-based collection.
 * Both paths turn a result that did not suspend into Unit.
 */
package app.core;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

public abstract class ChannelFlowBase extends ChannelFlow {
    public final Flow2 flow;

    public abstract Object collectTo(FlowCollector flowCollector, Continuation continuation2);

    public ChannelFlowBase(Flow2 flow, CoroutineContext2 coroutineContext2, int i, BufferOverflow bufferOverflow) {
        super(coroutineContext2, i, bufferOverflow);
        this.flow = flow;
    }

    @Override
    public final Object collectChannel(ReceiveChannel receiveChannel, Continuation continuation2) {
        // The suspension marker is returned unchanged so the caller suspends; any other result
        // means collection has finished.
        Object objCollectTo = collectTo(new ChannelCollector(receiveChannel), continuation2);
        return objCollectTo == CoroutineSingletons.COROUTINE_SUSPENDED ? objCollectTo : Unit.INSTANCE;
    }

    @Override
    public final Object collect(FlowCollector collector, Continuation continuation2) {
        // Only this capacity value enables the fast path; every other capacity goes through
        // super.collect at the end.
        if (this.capacity == -3) {
            CoroutineContext2 context = continuation2.getContext();
            Boolean initial = Boolean.FALSE;
            FoldOperation foldOperation = new FoldOperation(3);
            CoroutineContext2 baseContext = this.baseContext;
            CoroutineContext2 newContext;
            // A plain sum is enough unless the base context holds elements that must be merged
            if (!(Boolean) baseContext.fold(initial, foldOperation)) {
                newContext = context.plus(baseContext);
            } else {
                newContext = ContextUtils.combineContexts(context, baseContext, false);
            }
            // If adding the base context changes nothing, collecting inline in the caller's
            // coroutine is enough.
            if (Intrinsics.areEqual(newContext, context)) {
                Object objCollectTo = collectTo(collector, continuation2);
                return objCollectTo == CoroutineSingletons.COROUTINE_SUSPENDED ? objCollectTo : Unit.INSTANCE;
            }
            ContextKey key = ContextKey.INTERCEPTOR;
            // The same interceptor means no dispatcher switch is needed, so the flow runs in the
            // caller's thread with only context elements swapped; a different interceptor falls
            // through to the channel path.
            if (Intrinsics.areEqual(newContext.get(key), context.get(key))) {
                CoroutineContext2 collectorContext = continuation2.getContext();
                FlowCollector safeCollector = collector;
                // Collectors not already of these two types are wrapped so emissions are bound to
                // the collector's own context.
                if (!(safeCollector instanceof ChannelCollector) && !(safeCollector instanceof SafeCollector)) {
                    safeCollector = new ContextBoundCollector(collector, collectorContext);
                }
                CollectorLambda block = new CollectorLambda(this, null, 9);
                Object objCollectWithContext = ContextUtils.collectWithContext(newContext, safeCollector, Intrinsics.threadContextElements(newContext), block, continuation2);
                return objCollectWithContext == CoroutineSingletons.COROUTINE_SUSPENDED ? objCollectWithContext : Unit.INSTANCE;
            }
        }
        Object objCollect = super.collect(collector, continuation2);
        return objCollect == CoroutineSingletons.COROUTINE_SUSPENDED ? objCollect : Unit.INSTANCE;
    }

    @Override
    public final String toString() {
        return this.flow + " -> " + super.toString();
    }
}
