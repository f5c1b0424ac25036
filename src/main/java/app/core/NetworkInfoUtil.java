/*
 * Gathers network context for reporting: transport, metering, device id, radio generation,
 * carrier, MCC+MNC, and whether another app's VPN is active, plus thin wrappers over newer Android
 * window, accessibility, icon and editor calls. Most lookups go through getActiveCapabilities,
 * which prefers a non-VPN internet network over the active one, so the physical network is
 * described even while a VPN is up. getTransportType gates the telephony lookups, which run only
 * on cellular. Lookups catch exceptions and give null, "unknown" or a missing key instead. The
 * wrappers have no version checks, so callers must use them only on API levels that provide those
 * methods.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.NetworkSpecifier;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import com.dalrinia.vpn.handler.ConnectSeries;

import java.util.ArrayList;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import java.util.Iterator;
import java.util.LinkedHashMap;

public abstract class NetworkInfoUtil {
    /** Best-effort network context: transport, metering, device id and radio type. */
    public static LinkedHashMap<String, Object> buildNetworkInfo(Context context) {
        // A LinkedHashMap keeps key order: net, expensive, constrained, deviceId, then radio when
        // found.
        LinkedHashMap<String, Object> clock = new LinkedHashMap<>();
        clock.put("net", getTransportType(context));
        NetworkCapabilities networkCapabilities = getActiveCapabilities(context);
        // Expensive means the network lacks the not-metered capability (11); with no capabilities
        // at all it is false.
        clock.put("expensive", networkCapabilities == null ? false : !networkCapabilities.hasCapability(11));
        // Constrained also counts temporary unmetering, so a temporarily unmetered network on API
        // 28+ gives expensive true and constrained false.
        clock.put("constrained", Boolean.valueOf(isConstrained(context)));
        Object obj;
        try {
            // Any Throwable from the device id lookup becomes a Result failure and then null, so
            // deviceId is always present, possibly as null.
            obj = DeviceIds.getDeviceId(context);
        } catch (Throwable th) {
            obj = ResultKt.createFailure(th);
        }
        if (obj instanceof Result.Failure) {
            obj = null;
        }
        clock.put("deviceId", obj);
        String radioType = getRadioType(context);
        // Unlike deviceId, radio is left out entirely when unknown, for example on wifi.
        if (radioType != null) {
            clock.put("radio", radioType);
        }
        return clock;
    }

    /** Maps transport error reasons to shared reason names; unknown reasons pass through. */
    public static String mapErrorReason(String r) {
        // Both timeout kinds fold into "timeout"; "foo" comes back as "foo", and a null reason
        // throws NullPointerException from the string switch.
        switch (r) {
            case "tcp_timeout": case "tls_timeout": return "timeout";
            case "dns_fail":    return "dns_unresolved";
            case "tls_fail":    return "tls_failed";
            case "network_lost":return "connection_lost";
            case "os_denied":   return "permission_missing";
            default:            return r;
        }
    }

    /** The carrier name (TelephonyManager.getNetworkOperatorName) on a cellular network, or null. */
    public static String getCarrierName(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "context");
        // The transport is checked first, so the telephony service is only queried on cellular.
        if (!getTransportType(ctx).equals("cellular")) {
            return null;
        }
        try {
            // Below API 24 the carrier is always null.
            if (Build.VERSION.SDK_INT >= 24) {
                Object systemService = ctx.getSystemService(Context.TELEPHONY_SERVICE);
                TelephonyManager tm = (TelephonyManager) (systemService instanceof TelephonyManager ? systemService : null);
                if (tm != null) {
                    String networkOperatorName = tm.getNetworkOperatorName();
                    // A blank operator name is treated the same as none.
                    if (networkOperatorName != null && !StringsKt.isBlank(networkOperatorName)) {
                        return networkOperatorName;
                    }
                }
            }
            return null;
        } catch (SecurityException unused) {
            // permission denied
            return null;
        } catch (Exception e) {
            // Any other failure is swallowed and gives null.
            e.getMessage();
            return null;
        }
    }

    /**
     * Whether a VPN owned by another app is active.
     *
     * Returns:
     *   "true"    -> a VPN not owned by this app is active
     *   "false"   -> no VPN is active, or only this app's own
     *   "unknown" -> the connectivity service is unavailable or the check failed
     *
     * Before API 29 ownership cannot be checked; an active VPN then gives "unknown" when
     * legacyAsUnknown is set, else "true".
     */
    public static String getVpnStatus(Context ctx, boolean legacyAsUnknown) {
        try {
            Object systemService = ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            ConnectivityManager cm = (ConnectivityManager) (systemService instanceof ConnectivityManager ? systemService : null);
            if (cm == null) return "unknown";

            // Capabilities of every known network are collected, skipping networks that report
            // none, and only those with the VPN transport (4) are kept.
            Network[] allNetworks = cm.getAllNetworks();
            Intrinsics.checkNotNullExpressionValue(allNetworks, "getAllNetworks(...)");
            ArrayList allCapabilities = new ArrayList();
            for (Network network : allNetworks) {
                NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);
                if (networkCapabilities != null) {
                    allCapabilities.add(networkCapabilities);
                }
            }
            ArrayList vpnCapabilities = new ArrayList();
            for (Object obj : allCapabilities) {
                if (((NetworkCapabilities) obj).hasTransport(4)) {
                    vpnCapabilities.add(obj);
                }
            }
            // No VPN gives "false" on any API level, before the legacy branch is reached.
            if (vpnCapabilities.isEmpty()) return "false";

            // API 29+: NetworkCapabilities.getOwnerUid() tells which app owns the VPN.
            if (Build.VERSION.SDK_INT < 29) {
                // Ownership cannot be checked on older API levels.
                return legacyAsUnknown ? "unknown" : "true";
            }
            // A VPN counts as foreign when its owner uid differs from this process's uid.
            int myUid = android.os.Process.myUid();
            boolean hasForeign;
            if (vpnCapabilities.isEmpty()) {
                hasForeign = false;
            } else {
                Iterator it = vpnCapabilities.iterator();
                // The scan stops at the first foreign VPN: with one VPN owned by this app and one
                // by another, the result is "true"; with only its own, "false".
                while (true) {
                    if (!it.hasNext()) {
                        hasForeign = false;
                        break;
                    }
                    if (((NetworkCapabilities) it.next()).getOwnerUid() != myUid) {
                        hasForeign = true;
                        break;
                    }
                }
            }
            return hasForeign ? "true" : "false";
        } catch (Exception e) {
            e.getMessage();
            return "unknown";
        }
    }

    /** The first non-VPN network with internet capability, or null. */
    public static Network getNonVpnNetwork(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "context");
        try {
            Object systemService = ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            ConnectivityManager connectivityManager = (ConnectivityManager) (systemService instanceof ConnectivityManager ? systemService : null);
            if (connectivityManager != null) {
                Network[] allNetworks = connectivityManager.getAllNetworks();
                Intrinsics.checkNotNullExpressionValue(allNetworks, "getAllNetworks(...)");
                // The first match in getAllNetworks order wins, so with wifi and cellular both up,
                // whichever the platform lists first is returned.
                for (Network network : allNetworks) {
                    NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                    // Uses the same non-VPN internet filter as getActiveCapabilities, but without
                    // its fallback to the active network, so this can be null where capabilities
                    // are still found.
                    if (networkCapabilities != null
                            && !networkCapabilities.hasTransport(4)
                            && networkCapabilities.hasCapability(12)) {
                        return network;
                    }
                }
            }
            return null;
        } catch (Exception e) {
            e.getMessage();
            return null;
        }
    }

    /** Adds the current transport, radio type and MCC+MNC to [row]; failures are swallowed. */
    public static void fillNetInfo(Context ctx, java.util.Map<String, Object> row) {
        try {
            // A net value reported by ConnectSeries takes precedence; the local transport lookup
            // is used only when it is null.
            String reported = ConnectSeries.INSTANCE.recentNet();
            row.put("net", reported != null ? reported : getTransportType(ctx));
            String r = getRadioType(ctx);
            // Radio and mccmnc are added only when found, so on wifi neither key appears.
            if (r != null) row.put("radio", r);
            String mm = getMccMnc(ctx);
            if (mm != null) row.put("mccmnc", mm);
        } catch (Throwable th) {
            ResultKt.createFailure(th);
        }
    }

    /** The mobile-data radio generation on a cellular network, or null. */
    public static String getRadioType(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "context");
        if (!getTransportType(ctx).equals("cellular")) return null;
        try {
            if (Build.VERSION.SDK_INT >= 24) {
                Object systemService = ctx.getSystemService(Context.TELEPHONY_SERVICE);
                TelephonyManager tm = (TelephonyManager) (systemService instanceof TelephonyManager ? systemService : null);
                if (tm != null) {
                    // Network types 1 and 2 give gsm; 3, 10 and 15 fall through to wcdma; 13 gives
                    // lte; 20 gives nr; 0 or any other value gives null.
                    int nt = tm.getDataNetworkType();
                    if (nt != 1 && nt != 2) {
                        if (nt != 3 && nt != 10) {
                            if (nt == 13) return "lte";
                            if (nt != 15) return nt != 20 ? null : "nr";
                        }
                        return "wcdma";
                    }
                    return "gsm";
                }
            }
            return null;
        } catch (SecurityException unused) {
            return null; // permission denied
        } catch (Exception e) {
            e.getMessage();
            return null;
        }
    }

    /** The network operator's MCC+MNC (5 or 6 digits, via TelephonyManager.getNetworkOperator)
     *  on a cellular network, or null. */
    public static String getMccMnc(Context ctx) {
        // The same cellular gate and API 24 minimum as the carrier lookup apply.
        if (!getTransportType(ctx).equals("cellular")) return null;
        try {
            if (Build.VERSION.SDK_INT >= 24) {
                Object systemService = ctx.getSystemService(Context.TELEPHONY_SERVICE);
                TelephonyManager tm = (TelephonyManager) (systemService instanceof TelephonyManager ? systemService : null);
                if (tm != null) {
                    String operator = tm.getNetworkOperator();
                    // For example, "310260" passes the length and digit checks, "3102a0" returns
                    // null at the letter, and an empty string fails the length test.
                    if (operator != null && operator.length() >= 5 && operator.length() < 7) {
                        int i = 0;
                        while (i < operator.length()) {
                            if (!Character.isDigit(operator.charAt(i))) return null;
                            i++;
                        }
                        return operator;
                    }
                }
            }
            return null;
        } catch (SecurityException unused) {
            return null;
        } catch (Exception e) {
            e.getMessage();
            return null;
        }
    }

    /** Broad transport of the active network: wifi | cellular | wired | other | none. */
    public static String getTransportType(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        NetworkCapabilities networkCapabilities = getActiveCapabilities(context);
        // Null capabilities, including a failed lookup swallowed by getActiveCapabilities, report
        // "none".
        if (networkCapabilities == null) {
            return "none";
        }
        // Wifi is tested before cellular, so a network with both transports reports wifi, and
        // wired is chosen only when neither is present.
        if (networkCapabilities.hasTransport(1)) {
            return "wifi";
        }
        if (networkCapabilities.hasTransport(0)) {
            return "cellular";
        }
        return networkCapabilities.hasTransport(3) ? "wired" : "other";
    }

    /**
     * Capabilities of the first non-VPN network with internet capability, falling back to
     * those of the active network; null when none are available.
     */
    public static NetworkCapabilities getActiveCapabilities(Context context) {
        try {
            Object systemService = context.getSystemService(Context.CONNECTIVITY_SERVICE);
            ConnectivityManager connectivityManager = (ConnectivityManager) (systemService instanceof ConnectivityManager ? systemService : null);
            if (connectivityManager != null) {
                Network[] allNetworks = connectivityManager.getAllNetworks();
                Intrinsics.checkNotNullExpressionValue(allNetworks, "getAllNetworks(...)");
                ArrayList allCapabilities = new ArrayList();
                for (Network network : allNetworks) {
                    NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                    if (networkCapabilities != null) {
                        allCapabilities.add(networkCapabilities);
                    }
                }
                // Picks the first network that is not a VPN (4) and has internet capability (12).
                Iterator it = allCapabilities.iterator();
                Object obj;
                while (true) {
                    // Resetting obj on every pass makes an exhausted loop leave null rather than
                    // the last non-matching element, which is what triggers the fallback below.
                    obj = null;
                    if (!it.hasNext()) {
                        break;
                    }
                    obj = it.next();
                    NetworkCapabilities candidate = (NetworkCapabilities) obj;
                    if (!candidate.hasTransport(4) && candidate.hasCapability(12)) {
                        break;
                    }
                }
                NetworkCapabilities result = (NetworkCapabilities) obj;
                if (result == null) {
                    // The fallback is the active network, which may be the VPN itself when no
                    // physical internet network was listed.
                    Network activeNetwork = connectivityManager.getActiveNetwork();
                    result = activeNetwork != null ? connectivityManager.getNetworkCapabilities(activeNetwork) : null;
                }
                return result;
            }
            return null;
        } catch (Exception e) {
            // Exceptions give null, which callers read as "none" or false.
            e.getMessage();
            return null;
        }
    }

    /**
     * Whether the active network is metered: on API 28+, neither temporarily unmetered
     * nor unmetered.
     */
    public static boolean isConstrained(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        NetworkCapabilities networkCapabilities = getActiveCapabilities(context);
        // Below API 28, or with no capabilities, the answer is always false.
        if (networkCapabilities == null || Build.VERSION.SDK_INT < 28) {
            return false;
        }
        NetworkCapabilities caps = networkCapabilities;
        // A network with either the unmetered (11) or temporarily unmetered (25) capability is not
        // constrained; only one lacking both is.
        return (caps.hasCapability(25) || caps.hasCapability(11)) ? false : true;
    }

    public static Context withAttributionTag(Context context, String tag) {
        return context.createAttributionContext(tag);
    }

    public static String getAttributionTag(Context context) {
        return context.getAttributionTag();
    }

    public static void setFitsSystemWindows(Window window, boolean set) {
        window.setDecorFitsSystemWindows(set);
    }

    /** Toggles the layout-stable UI flag and whether the decor view fits system windows. */
    public static void setImmersive(Window window, boolean immersive) {
        View decorView = window.getDecorView();
        int systemUiVisibility = decorView.getSystemUiVisibility();
        // -257 is ~256: immersive clears bit 256 and lets the decor fit system windows, while
        // non-immersive sets the bit and stops the decor fitting them; for visibility 768,
        // immersive gives 512 and non-immersive keeps 768.
        decorView.setSystemUiVisibility(immersive ? systemUiVisibility & -257 : 256 | systemUiVisibility);
        window.setDecorFitsSystemWindows(immersive);
    }

    public static NetworkSpecifier getSpecifier(NetworkRequest networkRequest) {
        return networkRequest.getNetworkSpecifier();
    }

    public static Rect getWindowBounds(Activity activity) {
        // Bounds of the whole current window from the window manager's metrics, not just the
        // content area.
        Rect bounds = activity.getWindowManager().getCurrentWindowMetrics().getBounds();
        Intrinsics.checkNotNullExpressionValue(bounds, "activity.windowManager.currentWindowMetrics.bounds");
        return bounds;
    }

    public static CharSequence readStateDescription(AccessibilityNodeInfo node) {
        return node.getStateDescription();
    }

    public static void setStateDescriptionText(AccessibilityNodeInfo node, CharSequence description) {
        node.setStateDescription(description);
    }

    public static Icon createAdaptiveIcon(Uri uri) {
        return Icon.createWithAdaptiveBitmapContentUri(uri);
    }

    public static void setSurroundingText(EditorInfo editorInfo, CharSequence text) {
        // The text is passed with start offset 0, so it is taken as beginning at the start of the
        // editor content.
        editorInfo.setInitialSurroundingSubText(text, 0);
    }
}
