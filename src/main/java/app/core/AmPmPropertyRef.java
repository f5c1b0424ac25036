/*
 * Singleton mutable property reference whose get and set read and write a JobConfig's state as a
 * JobState; a receiver that is not a JobConfig makes the casts throw.
 */
package app.core;

public final class AmPmPropertyRef extends MutablePropertyRef {
    public static final AmPmPropertyRef INSTANCE = new AmPmPropertyRef(JobConfig.class, "", "getAmPm()Lkotlinx/datetime/format/AmPmMarker;");

    @Override
    public final void set(Object receiver, Object value) {
        ((JobConfig) receiver).setState((JobState) value);
    }

    @Override
    public final Object get(Object receiver) {
        return ((JobConfig) receiver).getState();
    }

    public AmPmPropertyRef(Class cls, String str, String str2) {
        super(cls, str, str2);
    }
}
