/*
 * Implements a Kotlin Function1 whose behaviour is picked by the kind field, so one class serves
 * several unrelated callbacks: two lookups in ApiHostFailoverInterceptor, a device-removal prompt
 * in DevicesActivity, a tile load timestamp in HomeCardAdapter, an ObjectPredicate adapter, a
 * constant true, and the tap handler for VpnLocationActivity's location list. Each kind casts the
 * receiver given at construction to the type it expects, so kind and receiver must match or a
 * ClassCastException follows. Any kind without a case ends in a NullPointerException, because
 * throwing null raises one.
 */
package app.core;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlin.Unit;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.dalrinia.vpn.handler.LocationSwitch;
import com.dalrinia.vpn.site.R;
import com.dalrinia.vpn.subscription.ApiDeviceInfo;
import com.dalrinia.vpn.subscription.MinVersion;
import com.dalrinia.vpn.subscription.SubscriptionManager;
import com.dalrinia.vpn.subscription.VpnLocation;
import com.dalrinia.vpn.ui.DevicesActivity;
import com.dalrinia.vpn.ui.VpnLocationActivity;


public final class ActionHandler extends FunctionReferenceImpl implements Function1 {
    /**
     * Selects the case run by invoke; it is fixed at construction and is not passed to the
     * superclass.
     */
    public final int kind;

    /**
     * The first six arguments go straight to FunctionReferenceImpl (arity, receiver, owning class,
     * name, signature and flags); only the last one, i3, picks the behaviour.
     */
    public ActionHandler(int i, Object obj, Class cls, String str, String str2, int i2, int i3) {
        super(i, obj, cls, str, str2, i2);
        this.kind = i3;
    }

    @Override
    public final Object invoke(Object obj) {
        String string;
        boolean matchesAppLocale;
        switch (this.kind) {
            case 0:
                String str = (String) obj;
                Intrinsics.checkNotNullParameter(str, "p0");
                return ApiHostFailoverInterceptor.hostOverrideFor(str);
            case 1:
                String str2 = (String) obj;
                Intrinsics.checkNotNullParameter(str2, "p0");
                return ApiHostFailoverInterceptor.needsLegacyTls(str2);
            case 3:
                ApiDeviceInfo apiDeviceInfo = (ApiDeviceInfo) obj;
                Intrinsics.checkNotNullParameter(apiDeviceInfo, "p0");
                DevicesActivity devicesActivity = (DevicesActivity) this.receiver;
                // Builds a confirmation dialog; nothing is removed until the positive button fires
                // DialogClickHandler, which receives the activity and the device.
                AlertDialog.Builder removeDialogBuilder = new AlertDialog.Builder(devicesActivity);
                removeDialogBuilder.setTitle(R.string.devices_remove_title);
                String deviceName = apiDeviceInfo.getName();
                // A device without a name is shown with the localized unnamed label, so the
                // message format always gets a non-null argument.
                if (deviceName == null) {
                    deviceName = devicesActivity.getString(R.string.devices_unnamed);
                    Intrinsics.checkNotNullExpressionValue(deviceName, "getString(...)");
                }
                String removeMessage = devicesActivity.getString(R.string.devices_remove_message, deviceName);
                removeDialogBuilder.setMessage(removeMessage);
                removeDialogBuilder.setPositiveButton(R.string.devices_remove, new DialogClickHandler(devicesActivity, 1, apiDeviceInfo));
                removeDialogBuilder.setNegativeButton(android.R.string.cancel, null);
                removeDialogBuilder.show();
                return Unit.INSTANCE;
            case 4:
                String str3 = (String) obj;
                Intrinsics.checkNotNullParameter(str3, "p0");
                HomeCardAdapter homeCardAdapter = (HomeCardAdapter) this.receiver;
                // elapsedRealtime counts from boot, so the recorded load time does not shift when
                // the wall clock changes; the adapter is refreshed right after.
                homeCardAdapter.tileLoadedTimes.put(str3, SystemClock.elapsedRealtime());
                homeCardAdapter.refresh();
                return Unit.INSTANCE;
            case 8:
                // Adapts an ObjectPredicate to Function1 by boxing its result as a Boolean.
                return Boolean.valueOf(((ObjectPredicate) this.receiver).test(obj));
            case 9:
                // Accepts every input without looking at it.
                return Boolean.TRUE;
            case 15:
                VpnLocation vpnLocation = (VpnLocation) obj;
                Intrinsics.checkNotNullParameter(vpnLocation, "p0");
                VpnLocationActivity vpnLocationActivity = (VpnLocationActivity) this.receiver;
                // Unselectable locations only produce feedback, a toast or a dialog; they never
                // change the selection or start a switch.
                if (!vpnLocation.isSelectable()) {
                    String unselectableText = vpnLocation.getUnselectableText();
                    // Blank server text is treated as missing, so an all-whitespace message never
                    // reaches a toast.
                    if (unselectableText == null || StringsKt.isBlank(unselectableText)) {
                        unselectableText = null;
                    }
                    matchesAppLocale = VpnTunnelHelper.matchesAppLocale(vpnLocation.getUnselectableTextLang());
                    // str7 keeps the server text only when its language matches the app locale;
                    // otherwise the reason-specific localized string below replaces it. Example:
                    // text tagged for another language gives str7 null, so a premium_required
                    // location shows the local premium message.
                    String str7 = (unselectableText == null || !matchesAppLocale) ? null : unselectableText;
                    String unselectableReason = vpnLocation.getUnselectableReason();
                    // A null reason skips the switch and falls through to the plain-text toast
                    // after it.
                    if (unselectableReason != null) {
                        switch (unselectableReason) {
                            case "premium_required":
                                if (str7 == null) {
                                    str7 = vpnLocationActivity.getString(R.string.vpn_location_premium_required);
                                    Intrinsics.checkNotNullExpressionValue(str7, "getString(...)");
                                }
                                Toast.makeText(vpnLocationActivity, str7, Toast.LENGTH_LONG).show();
                                return Unit.INSTANCE;
                            case "temporarily_unavailable":
                                if (str7 == null) {
                                    str7 = vpnLocationActivity.getString(R.string.vpn_location_state_temporarily_unavailable);
                                    Intrinsics.checkNotNullExpressionValue(str7, "getString(...)");
                                }
                                Toast.makeText(vpnLocationActivity, str7, Toast.LENGTH_LONG).show();
                                return Unit.INSTANCE;
                            case "full":
                                if (str7 == null) {
                                    str7 = vpnLocationActivity.getString(R.string.vpn_location_state_full);
                                    Intrinsics.checkNotNullExpressionValue(str7, "getString(...)");
                                }
                                Toast.makeText(vpnLocationActivity, str7, Toast.LENGTH_LONG).show();
                                return Unit.INSTANCE;
                            case "blocked_in_region":
                                if (str7 == null) {
                                    str7 = vpnLocationActivity.getString(R.string.vpn_location_country_blocked);
                                    Intrinsics.checkNotNullExpressionValue(str7, "getString(...)");
                                }
                                Toast.makeText(vpnLocationActivity, str7, Toast.LENGTH_LONG).show();
                                return Unit.INSTANCE;
                            case "app_version_too_old":
                                // A missing MinVersion or Android value becomes an empty string,
                                // so the update message format never gets a null argument.
                                MinVersion minVersion = vpnLocation.getMinVersion();
                                if (minVersion == null || (string = minVersion.getAndroid()) == null) {
                                    string = "";
                                }
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(vpnLocationActivity);
                                alertDialogBuilder.setTitle(R.string.vpn_location_update_required_title);
                                if (str7 == null) {
                                    str7 = vpnLocationActivity.getString(R.string.vpn_location_update_required_format, string);
                                    Intrinsics.checkNotNullExpressionValue(str7, "getString(...)");
                                }
                                alertDialogBuilder.setMessage(str7);
                                alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
                                alertDialogBuilder.show();
                                return Unit.INSTANCE;
                            // This case and app_version_too_old show a dialog with only OK, while
                            // the other named reasons use a long toast.
                            case "assigned_by_system":
                                AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(vpnLocationActivity);
                                alertDialogBuilder2.setTitle(R.string.vpn_location_assigned_title);
                                if (str7 == null) {
                                    str7 = vpnLocationActivity.getString(R.string.vpn_location_assigned_body);
                                    Intrinsics.checkNotNullExpressionValue(str7, "getString(...)");
                                }
                                alertDialogBuilder2.setMessage(str7);
                                alertDialogBuilder2.setPositiveButton(android.R.string.ok, null);
                                alertDialogBuilder2.show();
                                return Unit.INSTANCE;
                            case "maintenance":
                                // Handled like a missing reason: only the provided text is shown.
                                break;
                            default:
                                // Unknown reasons fall back to the non-blank server text even when
                                // its language does not match, since unselectableText rather than
                                // str7 is tested; without text the generic unavailable string is
                                // shown.
                                String fallbackText;
                                if (unselectableText == null) {
                                    fallbackText = vpnLocationActivity.getString(R.string.vpn_location_unavailable);
                                    Intrinsics.checkNotNullExpressionValue(fallbackText, "getString(...)");
                                } else {
                                    fallbackText = unselectableText;
                                }
                                // The duration argument is 1 (long) when server text is shown and
                                // 0 (short) for the generic message.
                                Toast.makeText(vpnLocationActivity, fallbackText, unselectableText != null ? 1 : 0).show();
                                return Unit.INSTANCE;
                        }
                    }
                    // Reached for a null reason or maintenance; the locale check is not applied
                    // here either, and with no text nothing is shown.
                    if (unselectableText != null) {
                        Toast.makeText(vpnLocationActivity, unselectableText, Toast.LENGTH_LONG).show();
                    }
                } else {
                    LocationSwitch locationSwitch = LocationSwitch.INSTANCE;
                    // The state is read once so the switching check and the already-applied check
                    // see the same snapshot.
                    LocationSwitch.State state = (LocationSwitch.State) locationSwitch.getState().getValue();
                    // A tap on the location that is already applied does nothing unless a switch
                    // is in progress; during a switch every tap is processed, even for the same
                    // location.
                    if (state.isSwitching() || !vpnLocationActivity.isAlreadyApplied(vpnLocation, state, vpnLocationActivity.activeLocationId(state), vpnLocationActivity.selectedLocationId)) {
                        String authToken = SubscriptionManager.Companion.getInstance(vpnLocationActivity).getAuthToken();
                        // Without an auth token the choice cannot be saved, so the user gets a
                        // short error toast and the selection stays unchanged.
                        if (authToken == null) {
                            Toast.makeText(vpnLocationActivity, R.string.vpn_location_save_error, Toast.LENGTH_SHORT).show();
                        } else {
                            String group = vpnLocation.getGroup();
                            // LocationSwitch.start needs the group, so a null or empty group stops
                            // here with a warning and the same error toast.
                            if (group == null || group.length() == 0) {
                                Log.w("VpnLocation", "onLocationSelected: location has no group — cannot persist");
                                Toast.makeText(vpnLocationActivity, R.string.vpn_location_save_error, Toast.LENGTH_SHORT).show();
                            } else {
                                // pendingSelection and selectedLocationId are set before start is
                                // called, so the activity already holds the new choice when the
                                // switch begins.
                                vpnLocationActivity.pendingSelection = true;
                                vpnLocationActivity.selectedLocationId = vpnLocation.getId();
                                locationSwitch.start(vpnLocationActivity, authToken, group);
                            }
                        }
                    }
                }
                return Unit.INSTANCE;
            default:
                throw null;
        }
    }
}
