/*
 * Channel-flow wrapper that collects its upstream flow directly into the given collector.
 * createInstance makes a copy with a new context, capacity and overflow policy, and collectTo
 * forwards to collect.
 */
package app.core;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SuspendCollector extends ChannelFlowBase {
   @NotNull
   @Override
   public ConfiguredFlow createInstance(@NotNull CoroutineContext context, int capacity, @NotNull BufferOverflow onBufferOverflow) {
      return new SuspendCollector(this.flow, context, capacity, onBufferOverflow);
   }

   @Nullable
   @Override
   public Object collectTo(@NotNull FlowCollector collector, @NotNull Continuation continuation) {
      Object result = this.flow.collect(collector, continuation);
      // The suspension marker is passed through so the caller suspends; any completed result is
      // reported as Unit instead.
      return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
   }

   public SuspendCollector(@NotNull Flow flow, @NotNull CoroutineContext context, int capacity, @NotNull BufferOverflow onBufferOverflow) {
      super(flow, context, capacity, onBufferOverflow);
   }
}
