package app.core;

/**
 * Holds one shared pool, created when this class is first loaded.
 */
public abstract class PoolHolder {
    public static final ProviderQueryCallback pool = new ProviderQueryCallback(3);

    static {
        // Makes sure the defaults are initialized together with this holder.
        PoolDefaults defaults = PoolDefaults.DEFAULT;
    }
}
