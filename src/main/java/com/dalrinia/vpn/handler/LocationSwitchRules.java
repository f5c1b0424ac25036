/*
 * Stateless decision rules for switching VPN locations. They decide whether a manual pick is
 * offered, how long a pick refresh may take, and how probe counts map to a LocationProbe. They
 * also extract the refusal code a switch response carries and judge whether the server honored the
 * requested group. Callers pass in every input.
 */
package com.dalrinia.vpn.handler;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import com.dalrinia.vpn.subscription.VpnLocation;

import java.util.List;
import java.util.Locale;

public final class LocationSwitchRules {
    private static final long PICK_REFRESH_MAX_MS = 5000;

    private static final long PICK_REFRESH_RESERVE_MS = 1000;

    public static final LocationSwitchRules INSTANCE = new LocationSwitchRules();

    public static final String ASSIGNED_BY_SYSTEM = "assigned_by_system";

    private static final String LOCKED_FOR_FREE = "LOCATION_LOCKED_FOR_FREE";

    private LocationSwitchRules() {
    }

    /**
     * No manual pick during rotation or without a group. Otherwise at least one selectable
     * location must have a matching group, compared case-insensitively.
     */
    public final boolean pickAllowed(List<VpnLocation> locations, boolean rotation, String group) {
        if (rotation || group == null || StringsKt.isBlank(group)) {
            return false;
        }
        for (VpnLocation location : locations) {
            if (StringsKt.equals(location.getGroup(), group, true) && location.isSelectable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps a 1 s reserve, caps the wait at 5 s, and returns 0 when less than 1 s would be left.
     * Examples: remaining 4,500 gives 3,500; 8,000 gives 5,000; 1,800 gives 0.
     */
    public final long pickRefreshMs(long remaining) {
        long max = Math.min(PICK_REFRESH_MAX_MS, remaining - PICK_REFRESH_RESERVE_MS);
        if (max >= PICK_REFRESH_RESERVE_MS) {
            return max;
        }
        return 0;
    }

    /**
     * One live answer is enough for ANSWERED. With alive 0 of 3 probed, bad 3 gives UNKNOWN and
     * bad 1 gives DEAD.
     */
    public final LocationProbe probeOutcome(int alive, int bad, int probed) {
        if (probed <= 0) {
            return LocationProbe.UNKNOWN;
        }
        if (alive > 0) {
            return LocationProbe.ANSWERED;
        }
        if (bad == probed) {
            return LocationProbe.UNKNOWN;
        }
        return LocationProbe.DEAD;
    }

    /**
     * Uses message, or details if message is null, trimmed and lower-cased; a blank result counts
     * as absent. A refusal is a 403, or a 2xx that still carries a body. A 403 without a body
     * becomes assigned_by_system when httpMessage is the free-lock code, and "unknown" otherwise.
     * Any other status returns null.
     */
    public final String refusalCode(int status, boolean succeeded, String message, String details, String httpMessage) {
        String body = null;
        if (succeeded) {
            return null;
        }
        String raw = message;
        if (raw == null) {
            raw = details;
        }
        if (raw != null) {
            String trimmed = StringsKt.trim(raw).toString();
            body = trimmed.toLowerCase(Locale.ROOT);
            if (body.length() <= 0) {
                body = null;
            }
        }
        if (403 == status || (200 <= status && status < 300 && body != null)) {
            if (body == null) {
                if (Intrinsics.areEqual(httpMessage, LOCKED_FOR_FREE)) {
                    return ASSIGNED_BY_SYSTEM;
                }
                return "unknown";
            }
            return body;
        }
        return null;
    }

    /**
     * Compares the assigned group with the requested one, ignoring case. A null requested group
     * gives stale_entry.
     */
    public final String verdictOf(String actualGroup, String requestedGroup) {
        if (actualGroup == null) {
            return "unknown";
        }
        if (actualGroup.equalsIgnoreCase(requestedGroup)) {
            return "confirmed";
        }
        return "stale_entry";
    }
}
