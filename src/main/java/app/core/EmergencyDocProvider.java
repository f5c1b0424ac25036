/*
 * Singleton supplier that wraps an EmergencyDocSource in a DoubleCheckedHolder. Each get returns
 * the holder's value, cast to EmergencyDocFlags.
 */
package app.core;

public final class EmergencyDocProvider implements Supplier {
    public static final EmergencyDocProvider INSTANCE;
    public final DoubleCheckedHolder provider;

    static {
        EmergencyDocProvider source = new EmergencyDocProvider();
        INSTANCE = source;
    }

    public EmergencyDocProvider() {
        EmergencyDocSource source = new EmergencyDocSource();
        provider = new DoubleCheckedHolder(source);
    }

    @Override
    public final Object get() {
        return (EmergencyDocFlags) provider.value;
    }
}
