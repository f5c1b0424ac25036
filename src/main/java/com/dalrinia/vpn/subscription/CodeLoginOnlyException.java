package com.dalrinia.vpn.subscription;

/** Thrown when device auth is requested in a build that signs in by code only. */
public final class CodeLoginOnlyException extends Exception {
    /**
     * The message is fixed, and the exception carries no cause.
     */
    public CodeLoginOnlyException() {
        super("device auth is disabled: this build signs in by code only");
    }
}
