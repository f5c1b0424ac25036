/*
 * Immutable holder that pairs a filter configuration and item array with an enabled flag and mode,
 * limit and retry counts; the constructor stores each argument as given, leaving the array
 * uncopied.
 */
package app.core;

public final class LocationFilter {
    public final FilterConfig config;
    public final FilterItem[] items;
    public final boolean enabled;
    public final int mode;
    public final int limit;
    public final int retries;

    public LocationFilter(FilterConfig config, FilterItem[] items, boolean enabled, int mode, int limit, int retries) {
        this.config = config;
        this.items = items;
        this.enabled = enabled;
        this.mode = mode;
        this.limit = limit;
        this.retries = retries;
    }
}
