/*
 * Builds a fixed default capture configuration once, when the class loads. It fills a fresh config
 * loader with level, target, resolution selection, mode and color range, then wraps a snapshot of
 * that loader. The resolution selection pairs the default proxy probe with no size strategy.
 */
package app.core;

public final class ConfigHolder {
    public static final CaptureConfig DEFAULT_CONFIG;

    static {
        ProxyProbe proxyProbe = ProxyProbe.DEFAULT;
        SizeStrategy sizeStrategy = SizeStrategy.NONE;
        ResolutionSelection selection = new ResolutionSelection(proxyProbe, sizeStrategy, null);
        ConfigLoader configLoader = new CaptureConfigFactory(1).configExtractor;
        configLoader.set(BaseConfigKeys.LEVEL_KEY, 4);
        configLoader.set(OutputConfigKeys.TARGET_KEY, 0);
        configLoader.set(OutputConfigKeys.SELECTOR_KEY, selection);
        configLoader.set(CaptureConfig.MODE_KEY, 0);
        configLoader.set(FormatKeys.RANGE_KEY, ColorRange.DEFAULT);
        DEFAULT_CONFIG = new CaptureConfig(ConfigSnapshot.from(configLoader));
    }
}
