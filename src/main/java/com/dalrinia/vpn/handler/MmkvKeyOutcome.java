package com.dalrinia.vpn.handler;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

/**
 * What a run of the MMKV key migration did.
 */
public enum MmkvKeyOutcome {
    ALREADY,
    OK,
    PARTIAL,
    KEYSTORE_FAIL,
    GAVE_UP,
    KEY_LOST;

    /**
     * Built once from values(), so the entries follow declaration order.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
