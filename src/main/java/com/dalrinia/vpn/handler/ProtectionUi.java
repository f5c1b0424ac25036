package com.dalrinia.vpn.handler;

import kotlin.collections.CollectionsKt;
import kotlin.NoWhenBranchMatchedException;

import com.dalrinia.vpn.subscription.ProtectionCounts;
import com.dalrinia.vpn.subscription.ProtectionDay;
import com.dalrinia.vpn.subscription.ProtectionResponse;
import com.dalrinia.vpn.subscription.ProtectionSwitch;

import java.time.LocalDate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Pure mapping for the Protection UI, with no Android dependencies. */
public final class ProtectionUi {

    public static final ProtectionUi INSTANCE = new ProtectionUi();

    private ProtectionUi() { }

    /** The Protection screen states. */
    public enum Screen { FREE, VPN_OFF, OFF, FAIL, ON }

    /** State of the adult-content (kids) protection switch. */
    public enum Kids { OFF, PENDING, ON }

    /**
     * Not chosen, or no switch at all, is OFF. ON needs enabled plus active exactly TRUE, so a
     * null active leaves a chosen switch PENDING.
     */
    public Kids kids(ProtectionSwitch c) {
        if (c == null || !c.getChosen()) return Kids.OFF;
        return (c.getEnabled() && Boolean.TRUE.equals(c.getActive())) ? Kids.ON : Kids.PENDING;
    }

    /** Screen from the merged server state, the live VPN tunnel and verified
     *  routing. FAIL only when at least one mode works but routing is
     *  unverified; with no working modes the screen is OFF. */
    public Screen screen(ProtectionResponse merged, boolean vpnAlive, boolean routeOk) {
        // Premium gating is checked first, so FREE wins even when the tunnel is down.
        if (merged != null && merged.getPremiumRequired()) return Screen.FREE;
        if (!vpnAlive) return Screen.VPN_OFF;
        // A null merged state has no working modes, so a live tunnel without server state shows
        // OFF.
        if (workingModes(merged).isEmpty()) return Screen.OFF;
        return routeOk ? Screen.ON : Screen.FAIL;
    }

    /** Modes currently working: ads, trackers, and adult only when fully on. */
    public List<ProtectionKind> workingModes(ProtectionResponse merged) {
        if (merged == null) return Collections.emptyList();
        List<ProtectionKind> out = new ArrayList<>();
        if (merged.getAds() != null && merged.getAds().getEnabled()) out.add(ProtectionKind.ADS);
        if (merged.getTrackers() != null && merged.getTrackers().getEnabled())
            out.add(ProtectionKind.TRACKERS);
        // A PENDING adult switch is not a working mode; only ON counts.
        if (kids(merged.getAdult()) == Kids.ON) out.add(ProtectionKind.ADULT);
        return out;
    }

    /** The seven protection days, oldest first and ending with today, each
     *  taking the larger of the server and the local counts (zero where
     *  neither holds the day). */
    public List<ProtectionDay> mergeDays(List<ProtectionDay> wire, Map<String, ProtectionDayStore.Counts> local, LocalDate today) {
        Map<String, ProtectionDay> byDate = new LinkedHashMap<>();
        // A null wire list is treated as empty; a repeated date keeps the last entry.
        for (ProtectionDay pd : wire != null ? wire : (List<ProtectionDay>) Collections.<ProtectionDay>emptyList())
            byDate.put(pd.getDate(), pd);
        List<ProtectionDay> out = new ArrayList<>();
        // back runs 6 down to 0, giving seven keys from six days before today up to today. Keys
        // are ISO dates, so wire and local dates must use that same form to match.
        for (int back = 6; back >= 0; back--) {
            String d = today.minusDays(back).toString();
            ProtectionDay wired = byDate.get(d);
            // local must be non-null here, unlike wire.
            ProtectionDayStore.Counts lc = local.get(d);
            out.add(new ProtectionDay(d,
                    Math.max(wired != null ? wired.getAds() : 0, lc != null ? lc.getAds() : 0),
                    Math.max(wired != null ? wired.getTrackers() : 0, lc != null ? lc.getTrackers() : 0),
                    Math.max(wired != null ? wired.getAdult() : 0, lc != null ? lc.getAdult() : 0)));
        }
        return out;
    }

    public long valueOf(ProtectionDay pd, ProtectionKind kind) {
        switch (kind) {
            case ADS:     return pd.getAds();
            case TRACKERS: return pd.getTrackers();
            case ADULT:   return pd.getAdult();
        }
        throw new NoWhenBranchMatchedException();
    }

    /** All-time block total: the server total plus the part of the local day
     *  count beyond the server's today count; before the server total is
     *  known, the sum over the given days. */
    public long total(ProtectionResponse wire, List<ProtectionDay> days, ProtectionKind kind) {
        // Only used when the server total is present; an empty list gives 0.
        ProtectionDay today = CollectionsKt.lastOrNull(days);
        long todayFallback = today != null ? valueOf(today, kind) : 0;
        if (wire == null || wire.getTotal() == null) {
            long sum = 0;
            // This fallback requires days to be non-null.
            for (ProtectionDay day : days) sum += valueOf(day, kind);
            return sum;
        }
        ProtectionCounts t = wire.getTotal();
        ProtectionCounts tod = wire.getToday();
        long wireValue;
        long todFromWire;
        switch (kind) {
            case ADS:     wireValue = t.getAds();     todFromWire = tod != null ? tod.getAds() : 0; break;
            case TRACKERS: wireValue = t.getTrackers(); todFromWire = tod != null ? tod.getTrackers() : 0; break;
            case ADULT:   wireValue = t.getAdult();   todFromWire = tod != null ? tod.getAdult() : 0; break;
            default: throw new NoWhenBranchMatchedException();
        }
        // Only the local excess over the server's today count is added. For example, total 100,
        // server today 5, local 8 gives 103; local 4 gives 100, never less.
        return wireValue + Math.max(0, todayFallback - todFromWire);
    }

    /** Display-only separator of a list of phrases. */
    public String separator(String lang) {
        // Arabic and Persian get the Arabic comma plus a space; all other languages get a spaced
        // middle dot.
        if ("ar".equals(lang) || "fa".equals(lang)) return "\u060C ";
        return " \u00B7 ";
    }
}
