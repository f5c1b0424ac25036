/*
 * Handles the confirm click of a delete dialog for one guid. Action 0 deletes a subscription and
 * clears related view model state, and any other action deletes a single server. When stopService
 * is set, both paths first stop the service if the manager reports it running or the view model
 * marks it active. Both paths end by selecting the first available server, again only when
 * stopService is set, and by rebuilding the config list.
 */
package app.core;

import android.content.Context;
import android.content.DialogInterface;

import com.dalrinia.vpn.handler.MmkvManager;
import com.dalrinia.vpn.handler.V2RayServiceManager;
import com.dalrinia.vpn.ui.HomeFragment;
import com.dalrinia.vpn.viewmodel.MainViewModel;

import java.util.Objects;
import kotlin.collections.MapsKt;
import java.util.concurrent.atomic.AtomicBoolean;

public final class HomeDeleteClickListener implements DialogInterface.OnClickListener {
    public final int action;
    /**
     * Also decides whether the first available server is selected after the deletion.
     */
    public final boolean stopService;
    public final HomeFragment fragment;
    public final String guid;

    public HomeDeleteClickListener(boolean z, HomeFragment homeFragment, String str, int type) {
        action = type;
        this.stopService = z;
        this.fragment = homeFragment;
        this.guid = str;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        int type = action;
        String str = this.guid;
        HomeFragment homeFragment = this.fragment;
        boolean z = this.stopService;
        switch (type) {
            case 0:
                AtomicBoolean atomicBoolean = HomeFragment.refreshInFlight;
                if (z) {
                    V2RayServiceManager manager = V2RayServiceManager.INSTANCE;
                    // Objects.equals treats a null LiveData value as not active, so in that case
                    // only the manager's own running state can trigger the stop.
                    if (manager.isRunning() || Objects.equals(homeFragment.getViewModel().getVpnActive().getValue(), Boolean.TRUE)) {
                        Context context = homeFragment.requireContext();
                        manager.stopVService(context, "config_deleted");
                    }
                }
                MmkvManager.INSTANCE.removeSubscription(str);
                homeFragment.getViewModel().configOwnerCache.remove(str);
                // The guid is removed from the in-memory cache before a copy of the whole cache is
                // written, so the stored copy no longer holds it.
                MmkvManager.INSTANCE.encodeConfigOwnerCache(MapsKt.toMap(homeFragment.getViewModel().configOwnerCache));
                MainViewModel viewModel = homeFragment.getViewModel();
                viewModel.detailedStatusLive.setValue(null);
                Boolean bool = Boolean.FALSE;
                viewModel.showLimitSpeedNotice.setValue(bool);
                // The list is reloaded before selectFirstAvailableServer runs, so the choice is
                // made from the reloaded list.
                homeFragment.getViewModel().reloadServerList();
                if (z) {
                    homeFragment.selectFirstAvailableServer();
                }
                homeFragment.rebuildConfigList();
                homeFragment.refreshSubscriptionStatus();
                return;
            default:
                AtomicBoolean atomicBoolean2 = HomeFragment.refreshInFlight;
                if (z) {
                    V2RayServiceManager manager = V2RayServiceManager.INSTANCE;
                    if (manager.isRunning() || Objects.equals(homeFragment.getViewModel().getVpnActive().getValue(), Boolean.TRUE)) {
                        Context context = homeFragment.requireContext();
                        manager.stopVService(context, "config_deleted");
                    }
                }
                MainViewModel model = homeFragment.getViewModel();
                model.serverList.remove(str);
                MmkvManager.INSTANCE.removeServer(str);
                // The position is looked up after serverList.remove, and a negative result skips
                // the removal from servers.
                int index = model.getPosition(str);
                if (index >= 0) {
                    model.servers.remove(index);
                }
                if (z) {
                    homeFragment.selectFirstAvailableServer();
                }
                homeFragment.rebuildConfigList();
        }
    }
}
