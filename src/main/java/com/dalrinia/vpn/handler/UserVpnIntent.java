/*
 * Keeps one boolean flag in the settings store. It reads false until markDisabledByUser writes
 * true, and clear writes false rather than removing the key.
 */
package com.dalrinia.vpn.handler;

/** Persists whether the user turned the VPN off themselves. */
public final class UserVpnIntent {

    public static final UserVpnIntent INSTANCE = new UserVpnIntent();

    private static final String KEY = "asmo_user_disabled_vpn";

    private UserVpnIntent() { }

    public static boolean isDisabledByUser() {
        return MmkvManager.INSTANCE.decodeSettingsBool(KEY, false);
    }

    public static void markDisabledByUser() {
        MmkvManager.INSTANCE.encodeSettings(KEY, true);
    }

    public static void clear() {
        MmkvManager.INSTANCE.encodeSettings(KEY, false);
    }
}
