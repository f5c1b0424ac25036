package app.core;

/** A location label of the connect screens: primary line (flag) and secondary line (place name). */
public final class StatusInfo {
    public final String primary;
    public final String secondary;

    public StatusInfo(String primary, String secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }
}
