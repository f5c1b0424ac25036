package com.dalrinia.vpn.subscription;

/** HTTP error carrying the status code and an optional error code. */
public final class HttpException extends Exception {
    private final int code;

    public final int getCode() {
        return code;
    }

    public final String getErrorCode() {
        return errorCode;
    }

    private final String errorCode;

    /**
     * errorCode may be null. The message goes to Exception unchanged.
     */
    public HttpException(int code, String message, String errorCode) {
        super(message);
        this.code = code;
        this.errorCode = errorCode;
    }

}
