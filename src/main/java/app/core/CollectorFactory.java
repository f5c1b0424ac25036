/*
 * Builds one stream Collector from numbered supplier, accumulator, combiner and finisher variants
 * and exposes it as COLLECTOR; the static block builds two more collectors whose results are
 * discarded.
 */
package app.core;

import java.util.stream.Collector;

public abstract class CollectorFactory {
    public static final Collector COLLECTOR = Collector.of(new CollectorSupplier(0), new CollectorAccumulator(0), new CollectorCombiner(1), new CollectorFinisher(1));

    static {
        Collector.of(new CollectorSupplier(1), new CollectorAccumulator(1), new CollectorCombiner(2), new CollectorFinisher(2));
        Collector.of(new CollectorSupplier(2), new CollectorAccumulator(2), new CollectorCombiner(0), new CollectorFinisher(0));
    }
}
