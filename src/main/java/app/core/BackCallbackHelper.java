/*
 * Thin static wrappers over the platform's predictive back API: they find a view's dispatcher,
 * wrap a Runnable as a back callback, and register or unregister that callback. Dispatcher and
 * callback are passed as Object and cast here, so callers must pass the platform types those calls
 * expect.
 */
package app.core;

import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.Objects;

public abstract class BackCallbackHelper {
    public static OnBackInvokedDispatcher getOnBackInvokedDispatcher(View view) {
        return view.findOnBackInvokedDispatcher();
    }

    public static OnBackInvokedCallback createCallback(Runnable runnable) {
        Objects.requireNonNull(runnable);
        return new RunnableBackCallback(runnable, 3);
    }

    /**
     * 1000000 is the platform's overlay priority, so this callback is offered the back event ahead
     * of default-priority callbacks.
     */
    public static void registerCallback(Object dispatcher, Object callback) {
        ((OnBackInvokedDispatcher) dispatcher).registerOnBackInvokedCallback(1000000, (OnBackInvokedCallback) callback);
    }

    public static void unregisterCallback(Object dispatcher, Object callback) {
        ((OnBackInvokedDispatcher) dispatcher).unregisterOnBackInvokedCallback((OnBackInvokedCallback) callback);
    }
}
