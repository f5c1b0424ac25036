package com.dalrinia.vpn.handler;

import kotlin.text.StringsKt;

/**
 * Thread-safe home for the "why is this connect happening" hint. The hint is stored in MMKV together
 * with the time it was written and is read once: consuming it removes it.
 */
public final class ConnectTriggerHint {
    public static final ConnectTriggerHint INSTANCE = new ConnectTriggerHint();

    // Consume-once reads discard any hint older than this.
    private static final long MAX_AGE_MS = 60_000L;

    public static final String AUTO = "auto";

    public static final String MANUAL = "manual";

    public static final String RECONNECT = "reconnect";

    private static final String KEY = "vpn_connect_trigger_hint";

    private static final String KEY_AT = "vpn_connect_trigger_hint_at";

    private ConnectTriggerHint() {
    }

    /**
     * Both keys are removed before validation, so even a stale or invalid hint is used at most
     * once, and the next call returns "auto".
     */
    public final synchronized String consume() {
        String value = MmkvManager.INSTANCE.decodeSettingsString(KEY);
        long at = MmkvManager.INSTANCE.decodeSettingsLong(KEY_AT, 0L);
        MmkvManager.INSTANCE.removeSettings(KEY);
        MmkvManager.INSTANCE.removeSettings(KEY_AT);
        long age = System.currentTimeMillis() - at;
        // Falls back to "auto" when no time was stored, the time lies in the future, or the hint
        // is over 60 s old. An age of exactly 60000 ms is still accepted.
        if (value == null || StringsKt.isBlank(value) || (at <= 0L || 0L > age) || age >= MAX_AGE_MS + 1L) {
            return "auto";
        }
        return value;
    }

    public final synchronized void set(String hint) {
        MmkvManager.INSTANCE.encodeSettings(KEY, hint);
        MmkvManager.INSTANCE.encodeSettings(KEY_AT, System.currentTimeMillis());
    }
}
