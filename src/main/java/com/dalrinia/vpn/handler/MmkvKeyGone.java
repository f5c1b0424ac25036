package com.dalrinia.vpn.handler;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Thrown by [MmkvKeyWrapper.unwrap] when the Keystore key is absent and the
 * wrapped blob can no longer be unwrapped.
 */
public final class MmkvKeyGone extends Exception {
    public MmkvKeyGone() {
        this(null);
    }

    public MmkvKeyGone(String str) {
        super(str);
    }

    /**
     * When bit 0 of i is set, the message is null and str is ignored.
     */
    public /* synthetic */ MmkvKeyGone(String str, int i, DefaultConstructorMarker defaultConstructorMarker) {
        this((i & 1) != 0 ? null : str);
    }
}
