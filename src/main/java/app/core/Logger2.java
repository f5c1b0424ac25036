/*
 * Binds a log sink to a fixed level and two flags, so each call forwards a tag and zero to three
 * values, filling unused value slots with null.
 */
package app.core;

public final class Logger2 {
    public final LogSink sink;
    public final int level;
    public final boolean verbose;
    public final boolean structured;

    public Logger2(LogSink sink, int level, boolean verbose, boolean structured) {
        this.sink = sink;
        this.level = level;
        this.verbose = verbose;
        this.structured = structured;
    }

    /**
     * Argument order is value first, tag second, unlike the other methods here.
     */
    public final void logValue(Object key, String tag) {
        this.sink.write(this.level, this.verbose, this.structured, tag, key, null, null);
    }

    public final void log(String tag) {
        this.sink.write(this.level, this.verbose, this.structured, tag, null, null, null);
    }

    public final void logPair(String tag, Object key, Object value) {
        this.sink.write(this.level, this.verbose, this.structured, tag, key, value, null);
    }

    public final void logTriple(String tag, Object first, Object second, Object third) {
        this.sink.write(this.level, this.verbose, this.structured, tag, first, second, third);
    }
}
