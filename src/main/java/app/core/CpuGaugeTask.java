/*
 * Runnable that holds a CpuGaugeCollector and a Timer and, when run, passes both to one of the
 * collector's two static methods, chosen by taskKind.
 */
package app.core;

import com.google.firebase.perf.session.gauges.CpuGaugeCollector;
import com.google.firebase.perf.util.Timer;

public final class CpuGaugeTask implements Runnable {
    public final int taskKind;
    public final CpuGaugeCollector collector;
    public final Timer timer;

    public CpuGaugeTask(CpuGaugeCollector collector, Timer timer, int i) {
        this.taskKind = i;
        this.collector = collector;
        this.timer = timer;
    }

    @Override
    public final void run() {
        // taskKind 0 selects a; any other value, not only 1, selects b.
        switch (this.taskKind) {
            case 0:
                CpuGaugeCollector.a(this.collector, this.timer);
                return;
            default:
                CpuGaugeCollector.b(this.collector, this.timer);
                return;
        }
    }
}
