/*
 * Constraint controller for work requests that need a network. hasConstraint checks whether the
 * request's constraints name a required network, and track wraps a CoroutineTask carrying the
 * constraints and this controller in a ChannelFlow. isConstrained must not be called for such
 * requests: it throws for them and returns false for all others.
 */
package app.core;

import android.net.ConnectivityManager;

import androidx.annotation.RequiresApi;

import org.jetbrains.annotations.NotNull;

@RequiresApi(24)
public final class NetworkConnectivityConstraint implements ConstraintController {
   public final ConnectivityManager connectivityManager;

   public NetworkConnectivityConstraint(ConnectivityManager connectivityManager) {
      this.connectivityManager = connectivityManager;
   }

   @Override
   public final boolean isConstrained(@NotNull PendingRequest workSpec) {
      if (this.hasConstraint(workSpec)) {
         throw new IllegalStateException("isCurrentlyConstrained() must never be called onNetworkRequestConstraintController. isCurrentlyConstrained() is called only on older platforms where NetworkRequest isn't supported");
      } else {
         return false;
      }
   }

   @NotNull
   @Override
   public final ChannelFlow track(@NotNull Constraints constraints) {
      Intrinsics.checkNotNullParameter(constraints, "constraints");
      CoroutineTask task = new CoroutineTask(constraints, this, null, 10);
      BufferOverflow overflow = BufferOverflow.SUSPEND;
      EmptyCoroutineContext context = EmptyCoroutineContext.INSTANCE;
      return new ChannelFlow(task, context, -2, overflow);
   }

   @Override
   public final boolean hasConstraint(@NotNull PendingRequest workSpec) {
      Intrinsics.checkNotNullParameter(workSpec, "workSpec");
      // A request with no required network is not handled by this controller, and for such a
      // request isConstrained returns false instead of throwing.
      return workSpec.constraints.requiredNetwork() != null;
   }
}
