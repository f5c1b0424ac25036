/*
 * Outcome of probing a location, chosen by LocationSwitchRules.probeOutcome from alive, bad and
 * probed counts.
 */
package com.dalrinia.vpn.handler;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum LocationProbe {
    ANSWERED,
    DEAD,
    UNKNOWN;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

}
