/*
 * Lists three content-protection categories; getEntries returns them as a cached list in
 * declaration order.
 */
package com.dalrinia.vpn.handler;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

/**
 * Content-protection categories.
 */
public enum ProtectionKind {
    ADS,
    TRACKERS,
    ADULT;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
