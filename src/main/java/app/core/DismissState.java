package app.core;

/**
 * Boxed state for dismissals: a negative flag, a shown setter, the dismiss count, the last-shown
 * hour and the interval in hours.
 */
public interface DismissState {
    Boolean isNegative();

    Integer getLastShownHour();

    Integer getDismissCount();

    void setShown(Boolean value);

    void setDismissCount(Integer value);

    Integer getIntervalHours();

    void setLastShownHour(Integer hour);

    void setIntervalHours(Integer hours);
}
