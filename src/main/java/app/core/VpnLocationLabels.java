/*
 * Builds the flag-and-name label for the VPN location shown on screen, using the location list
 * cached as JSON in settings. currentLocationLabel reads the connection state and either returns
 * the connecting text or calls buildLocationLabel, telling it whether a tunnel is up.
 * buildLocationLabel parses the cache, picks one location through a chain of fallbacks and hands
 * it to labelFor, which turns flag, city and country into the StatusInfo pair. Inside
 * buildLocationLabel, missing or unreadable data yields a pair of empty strings instead of an
 * exception.
 */
package app.core;

import android.content.Context;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import android.content.Intent;
import android.util.Log;

import com.dalrinia.vpn.handler.MmkvManager;
import com.dalrinia.vpn.handler.VpnEntriesBlock;
import com.dalrinia.vpn.handler.VpnEntriesStore;
import com.dalrinia.vpn.handler.VpnLocationStore;
import com.dalrinia.vpn.site.R;
import com.dalrinia.vpn.subscription.VpnLocation;
import com.dalrinia.vpn.subscription.VpnLocationServer;
import com.dalrinia.vpn.subscription.VpnLocationsResponse;
import com.dalrinia.vpn.ui.VpnLocationActivity;
import com.google.gson.Gson;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public abstract class VpnLocationLabels {

    /**
     * Compute the display label for the current connection: a "connecting" text
     * while the tunnel is being set up, otherwise the label of the location taken
     * from the cached location list.
     */
    public static StatusInfo currentLocationLabel(Context context) {
        DisplayState state = (DisplayState) AutoSetupState.instance.state.getValue();
        // While connecting or subscribed to a server, no location is shown: the flag is empty and
        // the name is the localized connecting text.
        if (state instanceof ConnectingState || state instanceof ServerSubscribedState) {
            String connecting = context.getString(R.string.connection_connecting);
            Intrinsics.checkNotNullExpressionValue(connecting, "getString(...)");
            return new StatusInfo("", connecting);
        }
        // Only the connected and speed-limited states prefer the applied host's location; every
        // other state uses the saved selection.
        return buildLocationLabel(context, state instanceof ConnectedState || (state instanceof SpeedLimitState));
    }

    /**
     * With preferApplied the location serving the applied host is used (by group,
     * else by server hostname); otherwise, or when none matches, the assigned,
     * selected, default or first selectable location.
     */
    public static StatusInfo buildLocationLabel(Context context, boolean preferApplied) {
        StatusInfo empty = new StatusInfo("", "");
        // The key must match the one the location list is cached under; with no cached list there
        // is nothing to show.
        String json = MmkvManager.INSTANCE.decodeSettingsString("vpn_locations_cache");
        if (json == null) {
            return empty;
        }
        try {
            VpnLocationsResponse response = (VpnLocationsResponse) new Gson().fromJson(json, VpnLocationsResponse.class);
            if (response == null) {
                return empty;
            }
            if (preferApplied) {
                String applied = VpnLocationStore.INSTANCE.getAppliedHost();
                // Without an applied host, the applied-location search is skipped and the
                // selection chain below runs.
                if (applied != null) {
                    VpnEntriesBlock block = VpnEntriesStore.INSTANCE.current();
                    String group = null;
                    // The group comes from the current entries block's entry for the applied host;
                    // with no block or no entry it stays null, and only the hostname search runs.
                    if (block != null) {
                        VpnEntriesBlock.Entry entry = block.entryFor(applied);
                        if (entry != null) {
                            group = entry.getGroup();
                        } else {
                            group = null;
                        }
                    }
                    VpnLocation match = null;
                    if (group != null) {
                        Iterator iterator = response.getLocations().iterator();
                        while (iterator.hasNext()) {
                            VpnLocation next = (VpnLocation) iterator.next();
                            if (Intrinsics.areEqual(next.getGroup(), group)) {
                                match = next;
                                break;
                            }
                        }
                    }
                    // Fallback: take the first location that lists a server whose hostname equals
                    // the applied host, ignoring case; locations with null or empty server lists
                    // are skipped.
                    if (match == null) {
                        Iterator iterator = response.getLocations().iterator();
                        search:
                        while (iterator.hasNext()) {
                            VpnLocation next = (VpnLocation) iterator.next();
                            List<VpnLocationServer> servers = next.getServers();
                            if (servers == null) {
                                continue;
                            }
                            Iterable<VpnLocationServer> serverList = servers;
                            if (serverList instanceof Collection && ((Collection) serverList).isEmpty()) {
                                continue;
                            }
                            Iterator<VpnLocationServer> iterator2 = serverList.iterator();
                            while (iterator2.hasNext()) {
                                VpnLocationServer server = iterator2.next();
                                if (StringsKt.equals(server.getHostname(), applied, true)) {
                                    match = next;
                                    break search;
                                }
                            }
                        }
                    }
                    // When neither search matches, control falls through to the same chain used
                    // when no host is applied.
                    if (match != null) {
                        int requestCode = VpnLocationActivity.requestCode;
                        return labelFor(match);
                    }
                }
            }
            Integer wantedId = null;
            // When the free location is locked, the assigned location wins first; if no location
            // is assigned or its id is null, wantedId stays null.
            if (response.getFreeLocationLocked()) {
                VpnLocation assigned = null;
                Iterator iterator3 = response.getLocations().iterator();
                while (iterator3.hasNext()) {
                    VpnLocation next2 = (VpnLocation) iterator3.next();
                    if (next2.isAssigned()) {
                        assigned = next2;
                        break;
                    }
                }
                if (assigned != null) {
                    wantedId = assigned.getId();
                }
            }
            // Fallback order: the selected id, then the default id, then the first location that
            // is both active and selectable.
            if (wantedId == null) {
                wantedId = response.getSelectedLocationId();
                if (wantedId == null) {
                    wantedId = response.getDefaultLocationId();
                    if (wantedId == null) {
                        VpnLocation firstLocation = null;
                        Iterator iterator4 = response.getLocations().iterator();
                        while (iterator4.hasNext()) {
                            VpnLocation next3 = (VpnLocation) iterator4.next();
                            if (next3.isActive() && next3.isSelectable()) {
                                firstLocation = next3;
                                break;
                            }
                        }
                        if (firstLocation != null) {
                            wantedId = firstLocation.getId();
                        }
                        // No candidate at all, for example an empty location list with no selected
                        // or default id, gives the empty label.
                        if (wantedId == null) {
                            return empty;
                        }
                    }
                }
            }
            int wantedInt = wantedId.intValue();
            VpnLocation chosen = null;
            // A location matches the wanted id by its own id, by its server-id list or by its
            // primary server id, checked in that order for each location, and the first location
            // matching any of them wins. Example: wanted 5 with locations A(id 2, serverIds [5])
            // then B(id 5) picks A.
            Iterator iterator5 = response.getLocations().iterator();
            while (iterator5.hasNext()) {
                VpnLocation next4 = (VpnLocation) iterator5.next();
                Integer id = next4.getId();
                if (id != null && id.intValue() == wantedInt) {
                    chosen = next4;
                    break;
                }
                List<Integer> serverIds = next4.getServerIds();
                if (serverIds != null && serverIds.contains(wantedInt)) {
                    chosen = next4;
                    break;
                }
                Integer primaryServerId = next4.getPrimaryServerId();
                if (primaryServerId != null && primaryServerId.intValue() == wantedInt) {
                    chosen = next4;
                    break;
                }
            }
            // An id that no location claims, such as a stale selection, gives the empty label.
            if (chosen == null) {
                return empty;
            }
            return labelFor(chosen);
        } catch (Exception e) {
            Log.w("VpnLocation", "Bad cache JSON in getSelectedLocationDisplay", e);
            return empty;
        }
    }

    /**
     * The flag is the location's flag, or empty when it is null or blank; a blank city or country
     * counts as absent.
     */
    public static StatusInfo labelFor(VpnLocation location) {
        String flag = location.getFlag();
        String flagVal = "";
        if (flag != null) {
            if (StringsKt.isBlank(flag)) {
                flag = null;
            }
            String nonBlankFlag = flag;
            if (nonBlankFlag == null) {
                nonBlankFlag = "";
            }
            flagVal = nonBlankFlag;
        }
        String city = location.getCity();
        if (city != null && StringsKt.isBlank(city)) {
            city = null;
        }
        String cityVal = city;
        String country = location.getCountry();
        if (country != null && StringsKt.isBlank(country)) {
            country = null;
        }
        String countryVal = country;
        String name = cityVal;
        // When both are present and different, the city, the separator and the country are passed
        // to LogHelper2.concat, as with Lyon and France. Equal values keep only the city, so a
        // city-state is not named twice.
        if (cityVal != null && countryVal != null && !cityVal.equals(countryVal)) {
            name = LogHelper2.concat(cityVal, ", ", countryVal);
        } else if (cityVal == null) {
            // With no city, the name is the country alone, or empty when both are absent; a city
            // without a country is used as it is.
            name = countryVal == null ? "" : countryVal;
        }
        return new StatusInfo(flagVal, name);
    }

    /**
     * Starts the location picker from the given context with no extras or flags.
     */
    public static void openLocationPicker(Context context) {
        context.startActivity(new Intent(context, (Class<?>) VpnLocationActivity.class));
    }
}
