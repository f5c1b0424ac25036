package com.dalrinia.vpn.handler;

/**
 * Persistent state of liveness self-heal.
 *
 * [vpn_auto_reconnect] — whether auto-reconnect is enabled (defaults to true).
 *
 * [vpn_liveness_gave_up_at] — mark left when the liveness rebuild cap is exhausted; it is read
 * once and cleared by [consumeGaveUpAt].
 */
public final class DeadLocationPrefs {
    public static final DeadLocationPrefs INSTANCE = new DeadLocationPrefs();

    private static final String KEY_GAVE_UP_AT = "vpn_liveness_gave_up_at";

    private static final String KEY_AUTO_RECONNECT = "vpn_auto_reconnect";

    private DeadLocationPrefs() {
    }

    public final boolean getAutoReconnectEnabled() {
        return MmkvManager.INSTANCE.decodeSettingsBool(KEY_AUTO_RECONNECT, true);
    }

    /**
     * Returns 0 when no mark is set. Synchronized so two consumers can't both read the same mark
     * before it is removed.
     */
    public final synchronized long consumeGaveUpAt() {
        long at = MmkvManager.INSTANCE.decodeSettingsLong(KEY_GAVE_UP_AT, 0L);
        if (at > 0L) {
            MmkvManager.INSTANCE.removeSettings(KEY_GAVE_UP_AT);
        }
        return at;
    }

    /**
     * Overwrites any earlier mark, so only the latest give-up time is kept.
     */
    public final void markGaveUp() {
        MmkvManager.INSTANCE.encodeSettings(KEY_GAVE_UP_AT, System.currentTimeMillis());
    }

    public final void setAutoReconnectEnabled(boolean wanted) {
        MmkvManager.INSTANCE.encodeSettings(KEY_AUTO_RECONNECT, wanted);
    }
}
