package app.core;

import kotlin.Lazy;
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
                BrowserLauncherBase browserLauncherBase = BypassZonesActivity.browserLauncher;
                Context context = fragment.requireContext();
                KotlinChecks.checkNotNullExpressionValue(context, "requireContext(...)");
                BypassPolicy.start(context);
                break;
            }
            case 1: {
                AtomicBoolean atomicBoolean2 = HomeFragment.refreshInFlight;
                int launchFlag = VpnLocationActivity.launchFlag;
                Context context2 = fragment.requireContext();
                KotlinChecks.checkNotNullExpressionValue(context2, "requireContext(...)");
                VpnLocationLabels.start(context2);
                break;
            }
            case 2: {
                AtomicBoolean atomicBoolean3 = HomeFragment.refreshInFlight;
                LifecycleOwner viewLifecycleOwner = fragment.getViewLifecycleOwner();
                KotlinChecks.checkNotNullExpressionValue(viewLifecycleOwner, "getViewLifecycleOwner(...)");
                CoroutineLauncher.launch(KotlinChecks.lifecycleScope(viewLifecycleOwner), null, null, new HomeRefreshCoroutine(fragment, null, 6), 3);
                break;
            }
            case 3: {
                AtomicBoolean atomicBoolean4 = HomeFragment.refreshInFlight;
                final MainViewModel viewModel = fragment.getViewModel();
                final Lazy lazy = viewModel.lazyScope;
                final ArrayList currentServers = viewModel.filteredServers;
                if (!KotlinChecks.areEqual(viewModel.getVpnActive().getValue(), Boolean.TRUE)) {
                    TaskHandle job = (TaskHandle) ((TaskScope) lazy.getValue()).getContext().get(ProxyProbe.jobKey);
                    if (job != null) {
                        ListFactory.cancel(job);
                    }
                    SpeedtestManager.INSTANCE.closeAllTcpSockets();
                    MmkvManager mmkvManager = MmkvManager.INSTANCE;
                    ArrayList arrayList = new ArrayList(IterableSizes.collectionSizeOrDefault(currentServers, 10));
                    for (ServersCache serversCache : (ArrayList<ServersCache>) currentServers) {
                        arrayList.add(serversCache.getGuid());
                    }
                    mmkvManager.clearAllTestDelayResults(CollectionUtils.toList(arrayList));
                    for (final ServersCache serverForTest : (List<ServersCache>) CollectionUtils.toList(currentServers)) {
                        final ProfileItem profile = serverForTest.getProfile();
                        final String server = profile.getServer();
                        final String port = profile.getServerPort();
                        if (server != null && port != null) {
                            CoroutineLauncher.launch((TaskScope) lazy.getValue(), null, null, new VpnCoroutineTask2(server, port, serverForTest, viewModel, null, 3), 3);
                        }
                    }
                    CoroutineLauncher.launch((TaskScope) lazy.getValue(), null, null, new MultiTaskLambda(viewModel, null, 18), 3);
                }
                Context requireContext = fragment.requireContext();
                KotlinChecks.checkNotNullExpressionValue(requireContext, "requireContext(...)");
                ToastHelper.show(requireContext, R.string.tcp_ping);
                HomeBinding homeBinding = fragment.binding;
                KotlinChecks.checkNotNull(homeBinding);
                homeBinding.pingView.postDelayed(new HomeFragmentAction(fragment, 1), 5000L);
                break;
            }
            case 4: {
                AtomicBoolean atomicBoolean5 = HomeFragment.refreshInFlight;
                int initialFlag = AccountLinkActivity.initialFlag;
                Context requireContext2 = fragment.requireContext();
                KotlinChecks.checkNotNullExpressionValue(requireContext2, "requireContext(...)");
                AccountLinkLauncher.start(requireContext2, true);
                break;
            }
            case 5: {
                AtomicBoolean atomicBoolean6 = HomeFragment.refreshInFlight;
                int initialFlag2 = AccountLinkActivity.initialFlag;
                Context requireContext3 = fragment.requireContext();
                KotlinChecks.checkNotNullExpressionValue(requireContext3, "requireContext(...)");
                AccountLinkLauncher.start(requireContext3, false);
                break;
            }
            case 6: {
                AtomicBoolean atomicBoolean7 = HomeFragment.refreshInFlight;
                FragmentActivity activity = fragment.getActivity();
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
                PromoCodeBottomSheet promoCodeBottomSheet = new PromoCodeBottomSheet();
                promoCodeBottomSheet.promoController = new HomeFragmentCallback(fragment, 0);
                promoCodeBottomSheet.show(fragment.getParentFragmentManager(), "PromoCodeBottomSheet");
                break;
            }
        }
    }
}
