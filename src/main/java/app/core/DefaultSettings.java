/*
 * Builds one shared default settings object at class load: priority 2, output mode 0, a probe spec
 * pairing the default probe and fallback, and the default format.
 */
package app.core;

public final class DefaultSettings {
    public static final SettingsHolder DEFAULT;

    static {
        ProxyProbe probe = ProxyProbe.DEFAULT;
        ProbeSpec spec = new ProbeSpec(probe, ProbeFallback.DEFAULT, null);
        OptionsBuilder builder = new OptionsBuilder(1);
        OptionKey priorityKey = BaseOptionKeys.PRIORITY;
        MutableOptions options = builder.options;
        options.put(priorityKey, 2);
        options.put(OutputOptionKeys.MODE, 0);
        options.put(OutputOptionKeys.PROBE_SPEC, spec);
        options.put(FormatOptionKeys.FORMAT, FormatValue.DEFAULT);
        // The holder is given an immutable form of the filled options.
        DEFAULT = new SettingsHolder(ImmutableOptions.copyOf(options));
    }
}
