package com.dalrinia.vpn.subscription;

import kotlin.jvm.internal.Intrinsics;

public final class GiftCardModelsKt {
    /**
     * True when a gift-card preview response (405, or 404 other than "not_found")
     * calls for the GET fallback.
     */
    public static final boolean giftPreviewNeedsGetFallback(int httpCode, String errorCode) {
        // 405 gives true, 404 with "not_found" gives false, 404 with a null errorCode gives true,
        // and 500 gives false.
        return httpCode == 405
                || (httpCode == 404 && !Intrinsics.areEqual(errorCode, "not_found"));
    }
}
