package com.dalrinia.vpn.subscription;

/**
 * Request tag marking a request as safe to re-send, so [DroppedConnectionRetry] may retry it
 * after a dropped connection even when its method isn't GET/HEAD. Untagged non-GET/HEAD
 * requests are never retried.
 */
public final class IdempotentRequest {
    /**
     * The retry only checks whether a tag keyed by this class is present, so attach it with
     * IdempotentRequest.class.
     */
    public static final IdempotentRequest INSTANCE = new IdempotentRequest();

    private IdempotentRequest() {}
}
