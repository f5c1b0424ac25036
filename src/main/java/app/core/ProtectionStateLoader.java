/*
 * Coroutine body that reads the stored per-day protection counts and whether the filter is active,
 * and returns both as a Pair. invoke builds a fresh instance through create and runs it with Unit;
 * there is no suspension point, so the Pair comes back directly.
 */
package app.core;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CoroutineScope;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import com.dalrinia.vpn.handler.ProtectionDayStore;
import com.dalrinia.vpn.handler.ProtectionEvents;

import java.util.Map;

public final class ProtectionStateLoader extends SuspendLambda implements Function2<Object, Object, Object> {
   public ProtectionStateLoader(int arity, Continuation completion) {
      super(arity, completion);
   }

   @Override
   public final Continuation create(Object value, Continuation completion) {
      // The value argument is ignored; each call starts a new lambda with arity 2.
      return new ProtectionStateLoader(2, completion);
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      return ((ProtectionStateLoader)this.create((CoroutineScope)scope, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
   }

   @Override
   public final Object invokeSuspend(Object result) {
      CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
      // Rethrows if the coroutine was resumed with a failure, before either store is read.
      ResultKt.throwOnFailure(result);
      Map counts = ProtectionDayStore.INSTANCE.load();
      Boolean filterActive = ProtectionEvents.INSTANCE.filterActive();
      return new Pair(counts, filterActive);
   }
}
