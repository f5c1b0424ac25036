/*
 * Exception for a failed gift-card API call, holding the HTTP status, an optional error code and
 * an optional user-facing message.
 */
package com.dalrinia.vpn.subscription;

public final class GiftCardApiException extends Exception {

    private final int httpCode;
    private final String errorCode;
    private final String userMessage;

    public GiftCardApiException(int httpCode, String errorCode, String userMessage) {
        // Without a user message it falls back to the status and code; for example, 404 with a
        // null code gives "gift-cards HTTP 404 ".
        super(userMessage != null ? userMessage : "gift-cards HTTP " + httpCode + " " + (errorCode != null ? errorCode : ""));
        this.httpCode = httpCode;
        this.errorCode = errorCode;
        this.userMessage = userMessage;
    }

    public final int getHttpCode() {
        return httpCode;
    }

    public final String getErrorCode() {
        return errorCode;
    }

    public final String getUserMessage() {
        return userMessage;
    }
}
