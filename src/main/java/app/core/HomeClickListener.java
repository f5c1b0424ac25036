/*
 * Handles clicks on the home screen's controls, with the mode fixed at construction choosing the
 * action for the owning HomeFragment. Modes open screens (bypass zones, location picker, account
 * linking with or without camera), refresh through a coroutine on the view lifecycle scope,
 * TCP-ping every cached server, switch the host activity to its paywall tab, or by default show a
 * promo code sheet. The ping mode cancels earlier test jobs and clears stored delay results. It
 * then launches one test per server plus a follow-up task, all on the view model's shared scope.
 */
package app.core;

import kotlin.Lazy;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;
import java.util.concurrent.CancellationException;
import androidx.lifecycle.LifecycleOwnerKt;
import android.content.Intent;
import androidx.lifecycle.LifecycleOwner;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.dalrinia.transport.dto.ProfileItem;
import com.dalrinia.transport.dto.ServersCache;
import com.dalrinia.vpn.handler.MmkvManager;
import com.dalrinia.vpn.handler.SpeedtestManager;
import com.dalrinia.vpn.site.R;
import com.dalrinia.vpn.ui.AccountLinkActivity;
import com.dalrinia.vpn.ui.BypassZonesActivity;
import com.dalrinia.vpn.ui.HomeFragment;
import com.dalrinia.vpn.ui.SimpleConnectActivity;
import com.dalrinia.vpn.ui.VpnLocationActivity;
import com.dalrinia.vpn.ui.home.PromoCodeBottomSheet;
import com.dalrinia.vpn.viewmodel.MainViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class HomeClickListener implements View.OnClickListener {
    /**
     * Values 0 to 9 select specific cases; any other value shows the promo code sheet.
     */
    public final int mode;
    public final HomeFragment fragment;

    public HomeClickListener(HomeFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        HomeFragment fragment = this.fragment;
        switch (this.mode) {
            case 0: {
                AtomicBoolean atomicBoolean = HomeFragment.refreshInFlight;
                Regex browserLauncherBase = BypassZonesActivity.browserLauncher;
                // requireContext throws when the fragment is not attached, so these clicks must
                // arrive while it is.
                Context context = fragment.requireContext();
                Intrinsics.checkNotNullExpressionValue(context, "requireContext(...)");
                context.startActivity(new Intent(context, BypassZonesActivity.class));
                break;
            }
            case 1: {
                AtomicBoolean atomicBoolean2 = HomeFragment.refreshInFlight;
                int launchFlag = VpnLocationActivity.launchFlag;
                Context context2 = fragment.requireContext();
                Intrinsics.checkNotNullExpressionValue(context2, "requireContext(...)");
                VpnLocationLabels.openLocationPicker(context2);
                break;
            }
            case 2: {
                AtomicBoolean atomicBoolean3 = HomeFragment.refreshInFlight;
                LifecycleOwner viewLifecycleOwner = fragment.getViewLifecycleOwner();
                Intrinsics.checkNotNullExpressionValue(viewLifecycleOwner, "getViewLifecycleOwner(...)");
                // Launched on the view lifecycle scope, so the refresh job is cancelled when the
                // fragment's view is destroyed.
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(viewLifecycleOwner), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new HomeRefreshCoroutine(fragment, null, 6));
                break;
            }
            case 3: {
                AtomicBoolean atomicBoolean4 = HomeFragment.refreshInFlight;
                final MainViewModel viewModel = fragment.getViewModel();
                final Lazy lazy = viewModel.lazyScope;
                final ArrayList currentServers = viewModel.servers;
                // The ping runs only while the VPN is not active; a null or false value both count
                // as inactive. The toast and delayed action below run in either case.
                if (!Intrinsics.areEqual(viewModel.getVpnActive().getValue(), Boolean.TRUE)) {
                    // Cancels the children of the shared scope's job so tests from an earlier
                    // press stop before new ones start; the job itself stays active, so the scope
                    // remains usable for the launches below.
                    Job job = (Job) ((CoroutineScope) lazy.getValue()).getCoroutineContext().get(Job.Key);
                    if (job != null) {
                        JobKt.cancelChildren(job, (CancellationException) null);
                    }
                    // Then closes every TCP socket that SpeedtestManager tracks.
                    SpeedtestManager.INSTANCE.closeAllTcpSockets();
                    MmkvManager mmkvManager = MmkvManager.INSTANCE;
                    // Collects each cached server's GUID so stored delays are cleared for exactly
                    // the servers about to be tested.
                    ArrayList arrayList = new ArrayList(currentServers.size());
                    for (ServersCache serversCache : (ArrayList<ServersCache>) currentServers) {
                        arrayList.add(serversCache.getGuid());
                    }
                    mmkvManager.clearAllTestDelayResults(CollectionsKt.toList(arrayList));
                    // Iterates a copy, so changes to the server list during launching do not
                    // disturb the loop.
                    for (final ServersCache serverForTest : (List<ServersCache>) CollectionsKt.toList(currentServers)) {
                        final ProfileItem profile = serverForTest.getProfile();
                        final String server = profile.getServer();
                        final String port = profile.getServerPort();
                        // Servers whose profile lacks a host or port are skipped and end with no
                        // delay result, since theirs was cleared above.
                        if (server != null && port != null) {
                            BuildersKt.launch((CoroutineScope) lazy.getValue(), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new VpnCoroutineTask2(server, port, serverForTest, viewModel, null, 3));
                        }
                    }
                    // Launched after the per-server tasks on the same scope; it runs alongside
                    // them rather than waiting for them to finish.
                    BuildersKt.launch((CoroutineScope) lazy.getValue(), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new MultiTaskLambda(viewModel, null, 18));
                }
                Context requireContext = fragment.requireContext();
                Intrinsics.checkNotNullExpressionValue(requireContext, "requireContext(...)");
                ToastHelper.show(requireContext, R.string.tcp_ping);
                FragmentHomeBinding homeBinding = fragment.getBinding();
                // The binding is asserted non-null, so a click after the view is destroyed throws
                // here.
                Intrinsics.checkNotNull(homeBinding);
                // After 5000 ms, HomeFragmentAction with mode 1 runs on the ping icon's message
                // queue.
                homeBinding.ivTcping.postDelayed(new HomeFragmentAction(fragment, 1)::invoke, 5000L);
                break;
            }
            case 4: {
                AtomicBoolean atomicBoolean5 = HomeFragment.refreshInFlight;
                Context requireContext2 = fragment.requireContext();
                Intrinsics.checkNotNullExpressionValue(requireContext2, "requireContext(...)");
                // Cases 4 and 5 differ only in this boolean extra: true here, false there.
                requireContext2.startActivity(new Intent(requireContext2, AccountLinkActivity.class).putExtra("com.dalrinia.vpn.extra.START_CAMERA", true));
                break;
            }
            case 5: {
                AtomicBoolean atomicBoolean6 = HomeFragment.refreshInFlight;
                Context requireContext3 = fragment.requireContext();
                Intrinsics.checkNotNullExpressionValue(requireContext3, "requireContext(...)");
                requireContext3.startActivity(new Intent(requireContext3, AccountLinkActivity.class).putExtra("com.dalrinia.vpn.extra.START_CAMERA", false));
                break;
            }
            case 6: {
                AtomicBoolean atomicBoolean7 = HomeFragment.refreshInFlight;
                FragmentActivity activity = fragment.getActivity();
                // Cases 6 to 9 behave the same. When the host activity is a SimpleConnectActivity
                // its paywall tab is shown. Otherwise, including when getActivity returns null
                // after detaching, the click does nothing.
                SimpleConnectActivity simpleConnectActivity = activity instanceof SimpleConnectActivity ? (SimpleConnectActivity) activity : null;
                if (simpleConnectActivity != null) {
                    simpleConnectActivity.showPaywallTab();
                    break;
                }
                break;
            }
            case 7: {
                AtomicBoolean atomicBoolean8 = HomeFragment.refreshInFlight;
                FragmentActivity activity2 = fragment.getActivity();
                SimpleConnectActivity simpleConnectActivity2 = activity2 instanceof SimpleConnectActivity ? (SimpleConnectActivity) activity2 : null;
                if (simpleConnectActivity2 != null) {
                    simpleConnectActivity2.showPaywallTab();
                    break;
                }
                break;
            }
            case 8: {
                AtomicBoolean atomicBoolean9 = HomeFragment.refreshInFlight;
                FragmentActivity activity3 = fragment.getActivity();
                SimpleConnectActivity simpleConnectActivity3 = activity3 instanceof SimpleConnectActivity ? (SimpleConnectActivity) activity3 : null;
                if (simpleConnectActivity3 != null) {
                    simpleConnectActivity3.showPaywallTab();
                    break;
                }
                break;
            }
            case 9: {
                AtomicBoolean atomicBoolean10 = HomeFragment.refreshInFlight;
                FragmentActivity activity4 = fragment.getActivity();
                SimpleConnectActivity simpleConnectActivity4 = activity4 instanceof SimpleConnectActivity ? (SimpleConnectActivity) activity4 : null;
                if (simpleConnectActivity4 != null) {
                    simpleConnectActivity4.showPaywallTab();
                    break;
                }
                break;
            }
            default: {
                AtomicBoolean atomicBoolean11 = HomeFragment.refreshInFlight;
                // Default case: the sheet is wired back to the fragment through HomeFragmentAction
                // mode 0, and the tag names the sheet in the fragment manager.
                PromoCodeBottomSheet promoCodeBottomSheet = new PromoCodeBottomSheet();
                promoCodeBottomSheet.promoController = new HomeFragmentAction(fragment, 0);
                promoCodeBottomSheet.show(fragment.getParentFragmentManager(), "PromoCodeBottomSheet");
                break;
            }
        }
    }
}
