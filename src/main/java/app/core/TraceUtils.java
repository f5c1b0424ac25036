/*
 * Thin static wrappers over android.os.Trace that take the int first and the name second, then
 * pass them to Trace in its own argument order.
 */
package app.core;

import android.os.Trace;

public abstract class TraceUtils {
    public static boolean isTracing() {
        return Trace.isEnabled();
    }

    public static void setTraceCounter(int counterId, String counterName) {
        Trace.setCounter(counterName, counterId);
    }

    public static void beginAsyncTrace(int cookie, String sectionName) {
        Trace.beginAsyncSection(sectionName, cookie);
    }

    public static void endAsyncTrace(int cookie, String sectionName) {
        Trace.endAsyncSection(sectionName, cookie);
    }
}
