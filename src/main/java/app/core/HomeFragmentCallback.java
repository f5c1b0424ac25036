/*
 * Adapts one Function1 callback to twelve HomeFragment reactions, chosen by the switching code
 * fixed at construction. Each branch casts its argument to the type it expects and returns Unit
 * when it completes. The branches repaint the connect ring and location labels from a
 * DisplayState, open gift cards, start the alerts job, and start or stop subscription polling as
 * the service runs. Others hide the limit banner, handle a config-token auth response, switch
 * servers with a reconnect, and confirm deletion of a subscription group. Server selection is read
 * and written through MmkvManager, and the switching branch coordinates the fragment's pending job
 * with the view model's failover flag and timeout job.
 */
package app.core;

import androidx.appcompat.app.AlertDialog;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.CoroutineScope;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.Job;
import kotlin.Unit;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.TextView;

import com.dalrinia.transport.dto.ProfileItem;
import com.dalrinia.transport.dto.ServersCache;
import com.dalrinia.transport.dto.SubscriptionItem;
import com.dalrinia.vpn.handler.MmkvManager;
import com.dalrinia.vpn.handler.V2RayServiceManager;
import com.dalrinia.vpn.handler.VpnLocationStore;
import com.dalrinia.vpn.site.R;
import com.dalrinia.vpn.subscription.AuthByConfigTokenResponse;
import com.dalrinia.vpn.subscription.AuthByConfigTokenUser;
import com.dalrinia.vpn.subscription.SubscriptionManager;
import com.dalrinia.vpn.ui.HomeFragment;
import com.dalrinia.vpn.viewmodel.MainViewModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

public final class HomeFragmentCallback implements Function1 {
    /**
     * Selects the branch in invoke. Values 0 to 10 pick a specific reaction, and any other value
     * falls through to the group-deletion branch.
     */
    public final int switching;
    public final HomeFragment fragment;

    public HomeFragmentCallback(HomeFragment homeFragment, int i) {
        this.switching = i;
        this.fragment = homeFragment;
    }

    @Override
    public final Object invoke(Object p0) {
        int i = this.switching;
        Unit unit = Unit.INSTANCE;
        HomeFragment homeFragment = this.fragment;
        switch (i) {
            case 0:
                DisplayState state = (DisplayState) p0;
                AtomicBoolean atomicBoolean = HomeFragment.refreshInFlight;
                Intrinsics.checkNotNullParameter(state, "state");
                // Both the context and the binding are checked because a detached fragment or
                // destroyed view yields null. If either is missing, the state change is dropped.
                Context context = homeFragment.getContext();
                if (context != null) {
                    FragmentHomeBinding homeBinding = homeFragment.getBinding();
                    if (homeBinding != null) {
                        // The ring tint is state.colorRes resolved against the current context.
                        // The location labels are re-read from VpnLocationLabels on every state
                        // change rather than taken from the state.
                        homeBinding.connectButton.ring.setBackgroundTintList(
                                ColorStateList.valueOf(context.getColor(state.colorRes)));
                        StatusInfo status = VpnLocationLabels.currentLocationLabel(context);
                        FragmentHomeBinding homeBinding2 = homeFragment.getBinding();
                        Intrinsics.checkNotNull(homeBinding2);
                        homeBinding2.layoutConnectIndicators.tvLocationPrimary.setText(status.primary);
                        FragmentHomeBinding homeBinding3 = homeFragment.getBinding();
                        Intrinsics.checkNotNull(homeBinding3);
                        homeBinding3.layoutConnectIndicators.tvLocationSecondary.setText(status.secondary);
                    }
                }
                return unit;
            case 1:
                // Selectors 1 and 2 both open the gift card for the given model.
                HomeCardModel card = (HomeCardModel) p0;
                AtomicBoolean atomicBoolean2 = HomeFragment.refreshInFlight;
                Intrinsics.checkNotNullParameter(card, "model");
                homeFragment.openGiftCard(card);
                return unit;
            case 2:
                HomeCardModel card2 = (HomeCardModel) p0;
                AtomicBoolean atomicBoolean3 = HomeFragment.refreshInFlight;
                Intrinsics.checkNotNullParameter(card2, "model");
                homeFragment.openGiftCard(card2);
                return unit;
            case 3:
                AtomicBoolean atomicBoolean4 = HomeFragment.refreshInFlight;
                homeFragment.startAlertsJob();
                return unit;
            case 4:
                Boolean isRunning = (Boolean) p0;
                // If configAdapter is unset, the call ends with the uninitialized-property
                // exception before the running flag is read.
                if (homeFragment.configAdapter == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("configAdapter");
                    throw null;
                }
                Intrinsics.checkNotNull(isRunning);
                Context context2 = homeFragment.getContext();
                if (context2 != null) {
                    // While running, subscription polling starts only when the selected server's
                    // profile belongs to a protected subscription. A missing guid, profile,
                    // subscription id or subscription skips it. When not running, polling stops
                    // regardless of the subscription.
                    if (isRunning.booleanValue()) {
                        String selectedGuid = MmkvManager.INSTANCE.getSelectServer();
                        ProfileItem child = selectedGuid != null
                                ? MmkvManager.INSTANCE.decodeServerConfig(selectedGuid)
                                : null;
                        String subGuid = child != null ? child.getSubscriptionId()
                                : null;
                        SubscriptionItem sub = subGuid != null
                                ? MmkvManager.INSTANCE.decodeSubscription(subGuid)
                                : null;
                        if (sub != null) {
                            if (sub.isProtected()) {
                                SubscriptionManager subMgr =
                                        SubscriptionManager.Companion
                                                .getInstance(context2);
                                homeFragment.getViewModel().initSubscriptionManager(subMgr);
                            }
                        }
                    } else {
                        homeFragment.getViewModel().stopSubscriptionPolling();
                    }
                }
                return unit;
            case 5:
                AtomicBoolean atomicBoolean5 = HomeFragment.refreshInFlight;
                FragmentHomeBinding homeBinding4 = homeFragment.getBinding();
                if (homeBinding4 != null) {
                    // Hides the limit banner, then resets AutoSetupState unless failover is
                    // currently flagged true.
                    homeBinding4.cardLimitBanner.setVisibility(View.GONE);
                }
                MainViewModel viewModelVal = homeFragment.getViewModel();
                Boolean failoverActive = viewModelVal.getFailoverActive().getValue();
                if (!Intrinsics.areEqual(failoverActive, true)) {
                    AutoSetupState.reset();
                }
                return unit;
            case 6:
                AtomicBoolean atomicBoolean6 = HomeFragment.refreshInFlight;
                homeFragment.startAlertsJob();
                return unit;
            case 7:
                AtomicBoolean atomicBoolean7 = HomeFragment.refreshInFlight;
                // Acts only when the argument equals Boolean true; false or null do nothing.
                if (Intrinsics.areEqual(p0, true)) homeFragment.updateLimitBanner();
                return unit;
            case 8:
                AtomicBoolean atomicBoolean8 = HomeFragment.refreshInFlight;
                // Consumes the true signal by writing false back to configOwnersLive, then
                // restarts the alerts job.
                if (Intrinsics.areEqual(p0, true)) {
                    homeFragment.getViewModel().configOwnersLive.setValue(Boolean.FALSE);
                    homeFragment.startAlertsJob();
                }
                return unit;
            case 9:
                AuthByConfigTokenResponse resp = (AuthByConfigTokenResponse) p0;
                AtomicBoolean atomicBoolean9 = HomeFragment.refreshInFlight;
                Intrinsics.checkNotNullParameter(resp, "response");
                AuthByConfigTokenUser user = resp.getUser();
                if (user != null) {
                    user.getEmail();
                }
                // The subscription status is refreshed whatever the response contains.
                homeFragment.refreshSubscriptionStatus();
                return unit;
            case 10:
                String guid = (String) p0;
                AtomicBoolean atomicBoolean10 = HomeFragment.refreshInFlight;
                Intrinsics.checkNotNullParameter(guid, "guid");
                // A chain of guards ends the call with nothing changed: the server is already
                // selected, the node is barred, the call comes within getShortDelayMs of the last
                // accepted switch, or failover is active. For example, if that delay were 1000 ms
                // and a switch was accepted at 5000, a tap at 5600 has elapsed 600 and is ignored.
                String activeGuid = MmkvManager.INSTANCE.getSelectServer();
                if (guid.equals(activeGuid)) {
                    return unit;
                }
                if (VpnLocationStore.INSTANCE.isNodeSwitchBarred(guid)) {
                    return unit;
                }
                long now = System.currentTimeMillis();
                long elapsed = now - homeFragment.getSnackRefreshedAt();
                if (elapsed < homeFragment.getShortDelayMs()) {
                    return unit;
                }
                MainViewModel viewModelVal2 = homeFragment.getViewModel();
                Boolean failoverActive2 = viewModelVal2.getFailoverActive().getValue();
                if (Intrinsics.areEqual(failoverActive2, true)) {
                    return unit;
                }
                // Refuse to switch nodes of a protected subscription once
                // the traffic limit is exhausted.
                ProfileItem targetProfile =
                        MmkvManager.INSTANCE.decodeServerConfig(guid);
                String targetSubId = targetProfile != null ? targetProfile.getSubscriptionId() : null;
                SubscriptionItem targetSub = targetSubId != null
                        ? MmkvManager.INSTANCE.decodeSubscription(targetSubId) : null;
                // Missing limit info lets the switch through. Only exhausted info blocks it, and
                // the toast appears only when a context exists.
                if (targetSub != null && targetSub.isProtected()) {
                    PaidTrafficInfo limitInfo = homeFragment.getLimitInfo();
                    if (limitInfo != null && limitInfo.isExhausted()) {
                        Context ctx = homeFragment.getContext();
                        if (ctx != null) {
                            ToastHelper.show(ctx, R.string.limit_protocol_switch_blocked);
                        }
                        return unit;
                    }
                }
                // The timestamp is recorded only after every guard passes, so rejected taps do not
                // extend the delay window. The selection is then saved and the list rebuilt.
                homeFragment.setSnackRefreshedAt(now);
                MmkvManager.INSTANCE.setSelectServer(guid);
                homeFragment.rebuildConfigList();
                MainViewModel viewModelVal3 = homeFragment.getViewModel();
                Boolean vpnActive = viewModelVal3.getVpnActive().getValue();
                // If neither the view model nor the persistent service state reports running, the
                // new selection is only stored and no reconnect follows.
                if (!Intrinsics.areEqual(vpnActive, true)) {
                    if (!V2RayServiceManager.INSTANCE.isRunningPersistent()) {
                        return unit;
                    }
                }
                // To reconnect, the code cancels any pending refresh job and sets failover to
                // true, which makes later switches return early at the failover guard. It replaces
                // the view model's timeout job with a new ViewModelTimeoutJob and stops the
                // service with reason "reconnect". Finally it launches a HomeRefreshCoroutine in
                // the fragment's lifecycle scope as the new pending job.
                Job debouncer = homeFragment.getPendingJob();
                if (debouncer != null) {
                    debouncer.cancel(null);
                }
                MainViewModel viewModelVal4 = homeFragment.getViewModel();
                viewModelVal4.getFailoverActive().setValue(true);
                MainViewModel viewModelVal5 = homeFragment.getViewModel();
                MainViewModel vm = viewModelVal5;
                Job vmJob = vm.timeoutJob;
                if (vmJob != null) {
                    vmJob.cancel(null);
                }
                CoroutineScope scope = BypassPolicy.viewModelScope(vm);
                vm.timeoutJob = BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        new ViewModelTimeoutJob(vm, 5));
                V2RayServiceManager vsm = V2RayServiceManager.INSTANCE;
                Context ctx2 = homeFragment.requireContext();
                Intrinsics.checkNotNullExpressionValue(ctx2, "requireContext(...)");
                vsm.stopVService(ctx2, "reconnect");
                homeFragment.setPendingJob(BuildersKt.launch(androidx.lifecycle.LifecycleOwnerKt.getLifecycleScope(homeFragment), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        new HomeRefreshCoroutine(homeFragment, null, 3)));
                return unit;
            default:
                String subId = (String) p0;
                AtomicBoolean atomicBoolean11 = HomeFragment.refreshInFlight;
                Intrinsics.checkNotNullParameter(subId, "groupId");
                // For a protected subscription group, only a toast is shown and no delete dialog
                // opens.
                SubscriptionItem sub2 =
                        MmkvManager.INSTANCE.decodeSubscription(subId);
                boolean isProtected = (sub2 != null)
                        ? sub2.isProtected() : false;
                if (isProtected) {
                    Context ctx3 = homeFragment.requireContext();
                    Intrinsics.checkNotNullExpressionValue(ctx3, "requireContext(...)");
                    ToastHelper.show(ctx3, R.string.config_from_subscription);
                } else {
                    String activeGuid2 =
                            MmkvManager.INSTANCE.getSelectServer();
                    // Collects the cached servers whose profile subscription id equals subId, then
                    // checks whether the selected server is among them. That flag is passed to the
                    // delete listener.
                    ArrayList servers =
                            homeFragment.getViewModel().servers;
                    ArrayList group = new ArrayList();
                    Iterator it = servers.iterator();
                    while (it.hasNext()) {
                        ServersCache item = (ServersCache) it.next();
                        if (Intrinsics.areEqual(
                                item.getProfile().getSubscriptionId(), subId)) {
                            group.add(item);
                        }
                    }
                    boolean groupHasActive = false;
                    if (!group.isEmpty()) {
                        Iterator it2 = group.iterator();
                        while (it2.hasNext()) {
                            ServersCache c = (ServersCache) it2.next();
                            if (Intrinsics.areEqual(c.getGuid(), activeGuid2)) {
                                groupHasActive = true;
                                break;
                            }
                        }
                    }
                    // Deletion runs only through the OK listener. Cancel has no listener and just
                    // dismisses the dialog.
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(homeFragment.requireContext());
                    builder.setMessage(R.string.del_config_comfirm);
                    builder.setPositiveButton(android.R.string.ok,
                            new HomeDeleteClickListener(groupHasActive,
                                    homeFragment, subId, 0));
                    builder.setNegativeButton(android.R.string.cancel, null);
                    builder.show();
                }
                return unit;
        }
    }
}
