/*
 * Handles clicks on the entries of a menu fragment: one listener is created per entry with the
 * owning MoreFragment and an action index, and onClick dispatches on that index. Most entries
 * start another activity or open an external link. Others flip stored preferences such as theme
 * and auto-reconnect, ask for VPN or notification permission, or start coroutine jobs for promo
 * activation, subscription actions, connection repair and account restore. These branches share
 * the fragment's view binding, busy flag and activity result launchers, so several of them need
 * the fragment attached and its view created at click time.
 */
package app.core;

import kotlinx.coroutines.BuildersKt;
import kotlin.collections.CollectionsKt;
import kotlinx.coroutines.CoroutineScope;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import androidx.lifecycle.LifecycleOwner;
import kotlin.Pair;
import kotlin.text.StringsKt;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.dalrinia.vpn.config.DistributionConfig;
import com.dalrinia.vpn.handler.DeadLocationPrefs;
import com.dalrinia.vpn.handler.MmkvManager;
import com.dalrinia.vpn.handler.ProtectionSync;
import com.dalrinia.vpn.handler.SettingsManager;
import com.dalrinia.vpn.site.R;
import com.dalrinia.vpn.subscription.DetailedStatusResponse;
import com.dalrinia.vpn.subscription.SecureAuthStore;
import com.dalrinia.vpn.subscription.SubscriptionActivity;
import com.dalrinia.vpn.ui.AboutMenuActivity;
import com.dalrinia.vpn.ui.AccountLinkActivity;
import com.dalrinia.vpn.ui.AppBypassActivity;
import com.dalrinia.vpn.ui.BypassZonesActivity;
import com.dalrinia.vpn.ui.DiagnosticsActivity;
import com.dalrinia.vpn.ui.GiftCertificateActivity;
import com.dalrinia.vpn.ui.LegalMenuActivity;
import com.dalrinia.vpn.ui.MoreFragment;
import com.dalrinia.vpn.ui.NotificationHistoryActivity;
import com.dalrinia.vpn.ui.OnboardingActivity;
import com.dalrinia.vpn.ui.SimpleConnectActivity;
import com.dalrinia.vpn.ui.SpeedTestFragment;
import com.dalrinia.vpn.ui.SpeedTestHistoryActivity;
import com.dalrinia.vpn.ui.StatisticsActivity;
import com.dalrinia.vpn.ui.VpnConsentGateActivity;
import com.dalrinia.vpn.ui.VpnLocationActivity;
import com.dalrinia.vpn.viewmodel.MainViewModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class MoreMenuClickListener implements View.OnClickListener {
    // Index of the menu entry this listener handles.
    public final int action;
    /**
     * Host fragment that supplies the context, view binding, launchers and busy flag; it is held
     * strongly for the listener's whole lifetime.
     */
    public final MoreFragment fragment;

    public MoreMenuClickListener(MoreFragment moreFragment, int i) {
        this.action = i;
        this.fragment = moreFragment;
    }

    @Override
    public final void onClick(View view) {
        // Values 0 through 26 select specific entries; any other value, negative ones included,
        // falls to the default branch, which opens the legal menu.
        switch (this.action) {
            case 0:
                androidx.fragment.app.Fragment host = this.fragment;
                List list = MoreFragment.Companion.getLANGUAGES();
                // Any failure to start a viewer, such as no installed app able to handle the link,
                // is swallowed, so the click then does nothing.
                try {
                    host.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://telegram.me/examplechat/5")));
                    return;
                } catch (Exception unused) {
                    return;
                }
            case 1:
                androidx.fragment.app.Fragment host2 = this.fragment;
                List list2 = MoreFragment.Companion.getLANGUAGES();
                // Same pattern as the previous entry: a failed start is ignored without feedback.
                try {
                    host2.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://telegram.me/examplechannel")));
                    return;
                } catch (Exception unused2) {
                    return;
                }
            case 2:
                androidx.fragment.app.Fragment host3 = this.fragment;
                List list3 = MoreFragment.Companion.getLANGUAGES();
                FragmentActivity activity = host3.getActivity();
                SimpleConnectActivity simpleConnectActivity = activity instanceof SimpleConnectActivity ? (SimpleConnectActivity) activity : null;
                // All three conditions are needed: the host activity must be a
                // SimpleConnectActivity and both build flags must allow the speed test; otherwise
                // the click is ignored.
                if (simpleConnectActivity != null && ProtectionSync.INSTANCE.getEnabledInBuild() && DistributionConfig.INSTANCE.getHasSpeedTest()) {
                    // A factory is passed rather than an instance, together with the speed_test
                    // tag that identifies the fragment.
                    simpleConnectActivity.switchFragment("speed_test", () -> new SpeedTestFragment());
                    return;
                }
                return;
            case 3:
                MoreFragment moreFragment = this.fragment;
                List list4 = MoreFragment.Companion.getLANGUAGES();
                SettingsManager settingsManager = SettingsManager.INSTANCE;
                // Acts only while the light theme is on: it switches to dark and refreshes the
                // theme segment control, and a click while already dark changes nothing.
                if (settingsManager.isLightTheme()) {
                    settingsManager.setLightTheme(false);
                    moreFragment.updateThemeSegments();
                    return;
                }
                return;
            case 4:
                androidx.fragment.app.Fragment host4 = this.fragment;
                List list5 = MoreFragment.Companion.getLANGUAGES();
                // requireContext throws if the fragment is not attached, so this entry and the
                // other plain activity launches below assume the click arrives while attached.
                Context requireContext = host4.requireContext();
                Intrinsics.checkNotNullExpressionValue(requireContext, "requireContext(...)");
                requireContext.startActivity(new Intent(requireContext, (Class<?>) SpeedTestHistoryActivity.class));
                return;
            case 5:
                androidx.fragment.app.Fragment host5 = this.fragment;
                List list6 = MoreFragment.Companion.getLANGUAGES();
                Context requireContext2 = host5.requireContext();
                Intrinsics.checkNotNullExpressionValue(requireContext2, "requireContext(...)");
                requireContext2.startActivity(new Intent(requireContext2, (Class<?>) StatisticsActivity.class));
                return;
            case 6:
                androidx.fragment.app.Fragment host6 = this.fragment;
                List list7 = MoreFragment.Companion.getLANGUAGES();
                Context requireContext3 = host6.requireContext();
                Intrinsics.checkNotNullExpressionValue(requireContext3, "requireContext(...)");
                requireContext3.startActivity(new Intent(requireContext3, (Class<?>) NotificationHistoryActivity.class));
                return;
            case 7:
                MoreFragment moreFragment2 = this.fragment;
                List list8 = MoreFragment.Companion.getLANGUAGES();
                FragmentActivity requireActivity = moreFragment2.requireActivity();
                Intrinsics.checkNotNullExpressionValue(requireActivity, "requireActivity(...)");
                // VpnService.prepare returns a consent intent when the user has not yet approved
                // this app as the VPN, and null when approval already exists.
                Intent vpnPrepare = android.net.VpnService.prepare(requireActivity);
                // Consent is requested through the fragment's launcher, and the repair step is not
                // started in this branch.
                if (vpnPrepare != null) moreFragment2.vpnLauncher.launch(vpnPrepare);
                if (vpnPrepare == null) {
                    // With consent already granted, repairConnectionEntry runs as a suspend call
                    // in the fragment's lifecycle scope, so it is cancelled once that lifecycle is
                    // destroyed.
                    BuildersKt.launch(androidx.lifecycle.LifecycleOwnerKt.getLifecycleScope(moreFragment2), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, (scope, cont) -> moreFragment2.repairConnectionEntry(cont));
                    return;
                }
                return;
            case 8:
                MoreFragment moreFragment3 = this.fragment;
                List list26 = MoreFragment.Companion.getLANGUAGES();
                // Runs only on API 33 and above, where posting notifications needs a runtime
                // grant, and only while the permission is not granted (checkSelfPermission returns
                // 0 for granted); otherwise the click does nothing.
                if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(moreFragment3.requireContext(), "android.permission.POST_NOTIFICATIONS") != 0) {
                    // When the system says a rationale should be shown, the user has already
                    // declined once, so the app's notification settings page opens instead of
                    // another prompt.
                    if (moreFragment3.shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS")) {
                        Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
                        intent.putExtra("android.provider.extra.APP_PACKAGE", moreFragment3.requireContext().getPackageName());
                        moreFragment3.startActivity(intent);
                        return;
                    } else {
                        // Shows the system permission dialog through the fragment's launcher and
                        // records that the runtime prompt has been shown.
                        moreFragment3.notificationLauncher.launch("android.permission.POST_NOTIFICATIONS");
                        PushReminder pushReminder = PushReminder.INSTANCE;
                        pushReminder.markRuntimePromptShown();
                        return;
                    }
                }
                return;
            case 9:
                MoreFragment moreFragment4 = this.fragment;
                FragmentMoreNewBinding binding = moreFragment4.binding;
                Intrinsics.checkNotNull(binding);
                // The code is trimmed and upper-cased with Locale.ROOT so the result does not
                // depend on the device language; for example " ab12x " becomes "AB12X". A null
                // text leaves the empty string.
                Editable text = binding.etPromoCode.getText();
                String str = "";
                if (text != null) {
                    String raw = text.toString();
                    if (raw != null) {
                        String trimmed = StringsKt.trim((CharSequence) raw).toString();
                        if (trimmed != null) {
                            str = trimmed.toUpperCase(Locale.ROOT);
                            Intrinsics.checkNotNullExpressionValue(str, "toUpperCase(...)");
                        }
                    }
                }
                // Empty input, including input of only spaces, stops here with a toast and sends
                // no request.
                if (str.length() == 0) {
                    Toast.makeText(moreFragment4.requireContext(), R.string.promo_code_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Without a stored auth token the activation cannot be sent, so an error toast is
                // shown instead.
                String token = SecureAuthStore.INSTANCE.getToken();
                if (token == null) {
                    Toast.makeText(moreFragment4.requireContext(), R.string.promo_code_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                FragmentMoreNewBinding viewBindings = moreFragment4.binding;
                Intrinsics.checkNotNull(viewBindings);
                // The button is disabled and the progress indicator shown before the launch, which
                // blocks repeat submissions while the job runs; this listener does not re-enable
                // them.
                viewBindings.btnActivatePromo.setEnabled(false);
                FragmentMoreNewBinding viewBindings2 = moreFragment4.binding;
                Intrinsics.checkNotNull(viewBindings2);
                viewBindings2.promoProgress.setVisibility(View.VISIBLE);
                LifecycleOwner viewLifecycleOwner = moreFragment4.getViewLifecycleOwner();
                Intrinsics.checkNotNullExpressionValue(viewLifecycleOwner, "getViewLifecycleOwner(...)");
                // Runs in the view lifecycle scope, so the job is cancelled when the fragment's
                // view is destroyed; the token and normalized code are passed in.
                BuildersKt.launch(androidx.lifecycle.LifecycleOwnerKt.getLifecycleScope(viewLifecycleOwner), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new PromoActivation(moreFragment4, token, str, null));
                return;
            case 10:
                androidx.fragment.app.Fragment host7 = this.fragment;
                List list9 = MoreFragment.Companion.getLANGUAGES();
                Context requireContext4 = host7.requireContext();
                Intrinsics.checkNotNullExpressionValue(requireContext4, "requireContext(...)");
                requireContext4.startActivity(new Intent(requireContext4, (Class<?>) DiagnosticsActivity.class));
                return;
            case 11:
                MoreFragment moreFragment5 = this.fragment;
                // While the fragment is busy the click is ignored. Otherwise a confirmation dialog
                // appears: the positive choice is handled by DialogClickListener with mode 1, and
                // cancel only dismisses it.
                if (!moreFragment5.busy) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(moreFragment5.requireContext());
                    alertDialogBuilder.setTitle(R.string.settings_repair_confirm_title);
                    alertDialogBuilder.setMessage(R.string.settings_repair_confirm_message);
                    alertDialogBuilder.setPositiveButton(R.string.settings_repair_start, new DialogClickListener(moreFragment5, 1));
                    alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
                    alertDialogBuilder.show();
                    return;
                }
                return;
            case 12:
                MoreFragment moreFragment6 = this.fragment;
                List list10 = MoreFragment.Companion.getLANGUAGES();
                // getContext is null when the fragment is detached, and then no language dialog is
                // shown.
                Context context = moreFragment6.getContext();
                if (context != null) {
                    List list11 = (List) list10;
                    // LANGUAGES holds pairs of a language code and a string resource id; the ids
                    // are resolved to display names in list order, so dialog indexes match list
                    // indexes.
                    ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(list11, 10));
                    Iterator it = list11.iterator();
                    while (it.hasNext()) {
                        arrayList.add(moreFragment6.getString(((Number) ((Pair) it.next()).getSecond()).intValue()));
                    }
                    String[] strArr = (String[]) arrayList.toArray(new String[0]);
                    Context context2 = moreFragment6.getContext();
                    String string;
                    // The saved code is read from the language_prefs file; a missing value or a
                    // null context gives the empty string.
                    String str2 = (context2 == null || (string = context2.getSharedPreferences("language_prefs", 0).getString("selected_language", "")) == null) ? "" : string;
                    Iterator it2 = list11.iterator();
                    // Linear search for the saved code's position, giving -1 when no pair matches,
                    // which is then clamped to 0. For example, if the saved code matches the third
                    // pair, i3 ends at 2; with no saved code the first language is preselected.
                    int i3 = 0;
                    while (true) {
                        if (!it2.hasNext()) {
                            i3 = -1;
                            break;
                        }
                        if (Intrinsics.areEqual(((Pair) it2.next()).getFirst(), str2)) {
                            break;
                        }
                        i3++;
                    }
                    int i2 = i3;
                    if (i2 < 0) {
                        i2 = 0;
                    }
                    AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(context);
                    alertDialogBuilder2.setTitle(R.string.select_language);
                    // A tap on an item is handled by DialogClickListener with mode 0; cancel only
                    // dismisses.
                    alertDialogBuilder2.setSingleChoiceItems(strArr, i2, new DialogClickListener(moreFragment6, 0));
                    alertDialogBuilder2.setNegativeButton(android.R.string.cancel, null);
                    alertDialogBuilder2.show();
                    return;
                }
                return;
            case 13:
                androidx.fragment.app.Fragment host8 = this.fragment;
                List list12 = MoreFragment.Companion.getLANGUAGES();
                Context requireContext5 = host8.requireContext();
                Intrinsics.checkNotNullExpressionValue(requireContext5, "requireContext(...)");
                try {
                    Intent intent2;
                    // API 26 and above opens the per-app notification settings screen; older
                    // versions get the general app details screen instead.
                    if (Build.VERSION.SDK_INT >= 26) {
                        intent2 = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
                        intent2.putExtra("android.provider.extra.APP_PACKAGE", requireContext5.getPackageName());
                    } else {
                        intent2 = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent2.setData(Uri.parse("package:" + requireContext5.getPackageName()));
                    }
                    host8.startActivity(intent2);
                    return;
                } catch (Exception unused3) {
                    // If the first intent cannot be started, the app details screen is tried as a
                    // fallback, and if that also fails only a toast is shown.
                    try {
                        Intent intent3 = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent3.setData(Uri.parse("package:" + requireContext5.getPackageName()));
                        host8.startActivity(intent3);
                        return;
                    } catch (Exception unused4) {
                        Toast.makeText(requireContext5, R.string.pref_notifications_error, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            case 14:
                MoreFragment moreFragment7 = this.fragment;
                List list13 = MoreFragment.Companion.getLANGUAGES();
                // Shows a loading toast, then launches SubscriptionActionJob with variant 0 in the
                // view lifecycle scope; entry 17 uses the same job with variant 1.
                Toast.makeText(moreFragment7.requireContext(), R.string.loading, Toast.LENGTH_SHORT).show();
                LifecycleOwner viewLifecycleOwner2 = moreFragment7.getViewLifecycleOwner();
                Intrinsics.checkNotNullExpressionValue(viewLifecycleOwner2, "getViewLifecycleOwner(...)");
                BuildersKt.launch(androidx.lifecycle.LifecycleOwnerKt.getLifecycleScope(viewLifecycleOwner2), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new SubscriptionActionJob(moreFragment7, null, 0));
                return;
            case 15:
                MoreFragment moreFragment8 = this.fragment;
                List list14 = MoreFragment.Companion.getLANGUAGES();
                DeadLocationPrefs deadLocationPrefs = DeadLocationPrefs.INSTANCE;
                // Inverts the stored auto-reconnect flag and shows the new value on the switch.
                boolean autoReconnectEnabled = deadLocationPrefs.getAutoReconnectEnabled();
                boolean z = !autoReconnectEnabled;
                deadLocationPrefs.setAutoReconnectEnabled(z);
                FragmentMoreNewBinding viewBindings3 = moreFragment8.binding;
                Intrinsics.checkNotNull(viewBindings3);
                viewBindings3.switchAutoReconnect.setChecked(z);
                // Only when the feature is turned off is a pending auto-reconnect job in the
                // shared view model cancelled and cleared. Turning it on starts nothing here, and
                // with no view model instance only the flag changes.
                if (autoReconnectEnabled) {
                    MainViewModel mainViewModel = MainViewModel.instance;
                    if (mainViewModel != null) {
                        Job coroutineJob = mainViewModel.autoReconnectJob;
                        if (coroutineJob != null) {
                            coroutineJob.cancel(null);
                        }
                        mainViewModel.autoReconnectJob = null;
                        return;
                    }
                    return;
                }
                return;
            case 16:
                MoreFragment moreFragment9 = this.fragment;
                // The busy flag is set before the job starts, so further restore clicks and the
                // repair entry are ignored until something clears it; this listener never resets
                // it.
                if (!moreFragment9.busy) {
                    moreFragment9.busy = true;
                    Toast.makeText(moreFragment9.requireContext(), R.string.settings_restore_running, Toast.LENGTH_SHORT).show();
                    Context requireContext6 = moreFragment9.requireContext();
                    Intrinsics.checkNotNullExpressionValue(requireContext6, "requireContext(...)");
                    requireContext6.getContentResolver();
                    LifecycleOwner viewLifecycleOwner3 = moreFragment9.getViewLifecycleOwner();
                    Intrinsics.checkNotNullExpressionValue(viewLifecycleOwner3, "getViewLifecycleOwner(...)");
                    CoroutineScope scope = androidx.lifecycle.LifecycleOwnerKt.getLifecycleScope(viewLifecycleOwner3);
                    // The restore task runs on the IO dispatcher inside the view lifecycle scope
                    // and receives both the context and the fragment.
                    BuildersKt.launch(scope, Dispatchers.getIO(), kotlinx.coroutines.CoroutineStart.DEFAULT, new RestoreAccountTask(requireContext6, moreFragment9, null));
                    return;
                }
                return;
            case 17:
                MoreFragment moreFragment10 = this.fragment;
                List list15 = MoreFragment.Companion.getLANGUAGES();
                Toast.makeText(moreFragment10.requireContext(), R.string.restoring_subscription, Toast.LENGTH_SHORT).show();
                LifecycleOwner viewLifecycleOwner4 = moreFragment10.getViewLifecycleOwner();
                Intrinsics.checkNotNullExpressionValue(viewLifecycleOwner4, "getViewLifecycleOwner(...)");
                BuildersKt.launch(androidx.lifecycle.LifecycleOwnerKt.getLifecycleScope(viewLifecycleOwner4), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new SubscriptionActionJob(moreFragment10, null, 1));
                return;
            case 18:
                androidx.fragment.app.Fragment host9 = this.fragment;
                List list16 = MoreFragment.Companion.getLANGUAGES();
                Intent intent4 = new Intent(host9.requireContext(), (Class<?>) OnboardingActivity.class);
                intent4.putExtra("view_only", true);
                host9.startActivity(intent4);
                return;
            case 19:
                androidx.fragment.app.Fragment host10 = this.fragment;
                List list17 = MoreFragment.Companion.getLANGUAGES();
                host10.startActivity(new Intent(host10.requireContext(), (Class<?>) SubscriptionActivity.class));
                return;
            case 20:
                MoreFragment moreFragment11 = this.fragment;
                List list18 = MoreFragment.Companion.getLANGUAGES();
                SettingsManager settingsManager2 = SettingsManager.INSTANCE;
                // Mirror of entry 3: switches to the light theme only when it is off, and
                // refreshes the segments only if something changed.
                if (true != settingsManager2.isLightTheme()) {
                    settingsManager2.setLightTheme(true);
                    moreFragment11.updateThemeSegments();
                    return;
                }
                return;
            case 21:
                androidx.fragment.app.Fragment host11 = this.fragment;
                List list19 = MoreFragment.Companion.getLANGUAGES();
                Context requireContext7 = host11.requireContext();
                Intrinsics.checkNotNullExpressionValue(requireContext7, "requireContext(...)");
                requireContext7.startActivity(new Intent(requireContext7, (Class<?>) AccountLinkActivity.class));
                return;
            case 22:
                androidx.fragment.app.Fragment host12 = this.fragment;
                List list20 = MoreFragment.Companion.getLANGUAGES();
                Context requireContext8 = host12.requireContext();
                Intrinsics.checkNotNullExpressionValue(requireContext8, "requireContext(...)");
                requireContext8.startActivity(new Intent(requireContext8, (Class<?>) GiftCertificateActivity.class));
                return;
            case 23:
                androidx.fragment.app.Fragment host13 = this.fragment;
                List list21 = MoreFragment.Companion.getLANGUAGES();
                Context requireContext9 = host13.requireContext();
                Intrinsics.checkNotNullExpressionValue(requireContext9, "requireContext(...)");
                requireContext9.startActivity(new Intent(requireContext9, BypassZonesActivity.class));
                return;
            case 24:
                androidx.fragment.app.Fragment host14 = this.fragment;
                List list22 = MoreFragment.Companion.getLANGUAGES();
                // App bypass depends on the cached subscription status. With no cached status, or
                // one that has limits, the paywall tab opens instead, but only if the host is a
                // SimpleConnectActivity; otherwise nothing happens.
                DetailedStatusResponse detailedStatusResponse = MmkvManager.INSTANCE.decodeSubscriptionStatus();
                if (detailedStatusResponse == null || detailedStatusResponse.getHasLimits()) {
                    FragmentActivity activity2 = host14.getActivity();
                    SimpleConnectActivity simpleConnectActivity2 = activity2 instanceof SimpleConnectActivity ? (SimpleConnectActivity) activity2 : null;
                    if (simpleConnectActivity2 != null) {
                        simpleConnectActivity2.showPaywallTab();
                        return;
                    }
                    return;
                }
                Context requireContext10 = host14.requireContext();
                Intrinsics.checkNotNullExpressionValue(requireContext10, "requireContext(...)");
                requireContext10.startActivity(new Intent(requireContext10, (Class<?>) AppBypassActivity.class));
                return;
            case 25:
                androidx.fragment.app.Fragment host15 = this.fragment;
                List list23 = MoreFragment.Companion.getLANGUAGES();
                Context requireContext11 = host15.requireContext();
                Intrinsics.checkNotNullExpressionValue(requireContext11, "requireContext(...)");
                VpnLocationLabels.openLocationPicker(requireContext11);
                return;
            case 26:
                androidx.fragment.app.Fragment host16 = this.fragment;
                List list24 = MoreFragment.Companion.getLANGUAGES();
                Context requireContext12 = host16.requireContext();
                Intrinsics.checkNotNullExpressionValue(requireContext12, "requireContext(...)");
                requireContext12.startActivity(new Intent(requireContext12, (Class<?>) AboutMenuActivity.class));
                return;
            default:
                androidx.fragment.app.Fragment host17 = this.fragment;
                List list25 = MoreFragment.Companion.getLANGUAGES();
                Context requireContext13 = host17.requireContext();
                Intrinsics.checkNotNullExpressionValue(requireContext13, "requireContext(...)");
                requireContext13.startActivity(new Intent(requireContext13, (Class<?>) LegalMenuActivity.class));
                return;
        }
    }
}
