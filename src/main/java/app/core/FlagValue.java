package app.core;

/**
 * One named setting made by a flag source (Credentials kind 6), with its default value; type 0
 * long, 2 boolean, 3 string.
 */
public final class FlagValue {
    // Guards reads of the settings shared by all flags.
    public static final Object LOCK = new Object();
    public final Credentials source;
    public final String name;
    public final Object defaultValue;
    public final int type;

    public FlagValue(Credentials source, String name, Object defaultValue, int type) {
        this.source = source;
        this.name = name;
        this.defaultValue = defaultValue;
        this.type = type;
    }
}
