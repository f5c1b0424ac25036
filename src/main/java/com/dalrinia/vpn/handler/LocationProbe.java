package com.dalrinia.vpn.handler;

import core.EnumList;
import core.EnumLists;

/**
 * Result of probing locations, as decided by LocationSwitchRules.probeOutcome.
 */
public enum LocationProbe {
    ANSWERED,
    DEAD,
    UNKNOWN;

    private static final EnumList $ENTRIES = EnumLists.of(values());

    public static EnumList getEntries() {
        return $ENTRIES;
    }

}
