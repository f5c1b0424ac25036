/*
 * Callback bound to a HomeFragment whose action is fixed by a selector, usable as a Kotlin
 * Function0 or posted as a Runnable. Kind 0 refreshes the fragment's limit visibility. Kind 1
 * builds a ConnectButton from the fragment, its view model and its import-file launcher. Any other
 * kind opens the paywall tab when the host activity is a SimpleConnectActivity.
 */
package app.core;

import androidx.fragment.app.FragmentActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import com.dalrinia.vpn.ui.HomeFragment;
import com.dalrinia.vpn.ui.SimpleConnectActivity;

import java.util.concurrent.atomic.AtomicBoolean;

public final class HomeFragmentAction implements Function0, Runnable {
    public final int which;
    public final HomeFragment fragment;

    public HomeFragmentAction(HomeFragment fragment, int which) {
        this.which = which;
        this.fragment = fragment;
    }

    /** Posted form (HomeClickListener posts kind 1 after a TCP-ping run). */
    @Override
    public final void run() {
        // The value from invoke, including the ConnectButton built for kind 1, is dropped here.
        invoke();
    }

    @Override
    public final Object invoke() {
        int index = this.which;
        Unit unit = Unit.INSTANCE;
        switch (index) {
            case 0:
                AtomicBoolean atomicBoolean = HomeFragment.refreshInFlight;
                HomeFragment fragment = this.fragment;
                fragment.updateLimitVisibility();
                return unit;
            case 1:
                AtomicBoolean atomicBoolean2 = HomeFragment.refreshInFlight;
                return new ConnectButton(this.fragment, this.fragment.getViewModel(), this.fragment.getImportFileLauncher());
            default:
                AtomicBoolean atomicBoolean3 = HomeFragment.refreshInFlight;
                FragmentActivity fragmentActivity = this.fragment.getActivity();
                // A detached fragment or a different host activity gives null, and nothing
                // happens.
                SimpleConnectActivity activity = fragmentActivity instanceof SimpleConnectActivity ?
                        (SimpleConnectActivity) fragmentActivity : null;
                if (activity != null) {
                    activity.showPaywallTab();
                }
                return unit;
        }
    }
}
