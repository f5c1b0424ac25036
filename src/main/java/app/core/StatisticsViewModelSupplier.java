/*
 * Supplies one of three view-model inputs from StatisticsActivity, chosen by mode: 0 gives the
 * default factory, 1 the view-model store, and any other value the default creation extras. Each
 * invoke reads from the activity again.
 */
package app.core;

import com.dalrinia.vpn.ui.StatisticsActivity;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class StatisticsViewModelSupplier extends Lambda<Object> implements Function0<Object> {
    public final int mode;
   public final StatisticsActivity activity;

   public StatisticsViewModelSupplier(StatisticsActivity activity, int mode) {
      // Arity 0 matches the no-argument invoke of Function0.
      super(0);
        this.mode = mode;
      this.activity = activity;
   }

   @Override
   public final Object invoke() {
        int mode = this.mode;
        switch (mode) {
            case 0:
                return this.activity.getDefaultViewModelProviderFactory();
            case 1:
                return this.activity.getViewModelStore();
        }

        return this.activity.getDefaultViewModelCreationExtras();
   }
}
