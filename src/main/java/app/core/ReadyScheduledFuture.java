/*
 * A scheduled future built from a given value and state that reports no remaining delay in any
 * time unit.
 */
package app.core;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class ReadyScheduledFuture extends FutureBase implements ScheduledFuture {
   @Override
   public final long getDelay(TimeUnit unit) {
      return 0L;
   }

   @Override
   public final int compareTo(Object other) {
      return -1;
   }

   public ReadyScheduledFuture(Object value, int state) {
      super(value, state);
   }
}
