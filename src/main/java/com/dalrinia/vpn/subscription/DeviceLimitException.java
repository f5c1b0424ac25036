package com.dalrinia.vpn.subscription;

/**
 * Thrown when the account has reached its device limit; carries the limit and the
 * current device count.
 */
public final class DeviceLimitException extends Exception {
    private final int current;
    private final int limit;

    public final int getCurrent() {
        return current;
    }

    public final int getLimit() {
        return limit;
    }

    /**
     * Parameters are limit then current, the reverse of the field order. Swapping the arguments
     * inverts the reported counts.
     */
    public DeviceLimitException(int limit, int current, String message) {
        super(message);
        this.limit = limit;
        this.current = current;
    }
}
