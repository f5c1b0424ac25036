/*
 * Single-argument callback for the speed test screen, with behavior chosen by kind. Kind 0 takes a
 * Boolean: while a test is running and the value is not true, it stops the service, cancels
 * observation, resets state and UI, and shows a toast; otherwise it refreshes the button and loads
 * test locations. Kind 1 takes a location map and updates the stored user position, label and IP,
 * redrawing when the map view is ready. Other kinds open a home card model through the shared
 * click handler. Kinds 0 and 1 read and write the fragment's fields directly.
 */
package app.core;

import kotlinx.coroutines.Job;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleOwnerKt;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dalrinia.vpn.service.SpeedTestService;
import com.dalrinia.vpn.site.R;
import com.dalrinia.vpn.ui.SpeedTestFragment;

import java.util.Map;

public final class SpeedTestCallback implements Function1<Object, Object> {
    public final int kind;
    public final SpeedTestFragment fragment;

    public SpeedTestCallback(SpeedTestFragment speedTestFragment, int i) {
        this.kind = i;
        this.fragment = speedTestFragment;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                SpeedTestFragment speedTestFragment = this.fragment;
                // Cancel path runs only while testing and when the value is false or null, since
                // areEqual treats null as not equal to TRUE. Example: testing true and obj null
                // cancels; testing false always takes the else branch.
                if (speedTestFragment.testing && !Intrinsics.areEqual((Boolean) obj, Boolean.TRUE)) {
                    Context context = speedTestFragment.getContext();
                    // With no context the stop intent is skipped, but local state below is still
                    // reset.
                    if (context != null) {
                        Intent intent = new Intent(context, SpeedTestService.class);
                        intent.setAction("com.dalrinia.vpn.SPEED_TEST_STOP");
                        context.startService(intent);
                    }
                    Job coroutineJob = speedTestFragment.observeJob;
                    if (coroutineJob != null) {
                        coroutineJob.cancel(null);
                    }
                    // The job reference is cleared after cancelling so no cancelled job stays
                    // stored.
                    speedTestFragment.observeJob = null;
                    speedTestFragment.testing = false;
                    speedTestFragment.stopRequested = false;
                    speedTestFragment.stopProgressJob();
                    SpeedTestBinding speedTestBinding = speedTestFragment.binding;
                    // UI resets run only while a binding exists; state fields are reset either
                    // way.
                    if (speedTestBinding != null) {
                        speedTestBinding.statusText.setText("");
                        SpeedTestBinding speedTestBinding2 = speedTestFragment.binding;
                        Intrinsics.checkNotNull(speedTestBinding2);
                        speedTestBinding2.statusText.setVisibility(View.GONE);
                        speedTestFragment.updateButtonState();
                    }
                    // requireContext throws when the fragment is not added, so the toast is
                    // guarded by isAdded.
                    if (speedTestFragment.isAdded()) {
                        Context context2 = speedTestFragment.requireContext();
                        Intrinsics.checkNotNullExpressionValue(context2, "requireContext(...)");
                        ToastHelper.show(context2, R.string.speed_test_cancelled_vpn_change);
                    }
                } else {
                    speedTestFragment.updateButtonState();
                    LifecycleOwner lifecycleOwner = speedTestFragment.getViewLifecycleOwner();
                    Intrinsics.checkNotNullExpressionValue(lifecycleOwner, "getViewLifecycleOwner(...)");
                    // Location loading runs on the IO dispatcher in the view lifecycle scope, so
                    // it is cancelled when that lifecycle is destroyed.
                    BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(lifecycleOwner), Dispatchers.getIO(), CoroutineStart.DEFAULT, (scope, c) -> UpdateCheckCoroutineKt.loadSpeedTestLocations(speedTestFragment, c));
                }
                return Unit.INSTANCE;
            case 1:
                SpeedTestFragment speedTestFragment2 = this.fragment;
                Map map = (Map) obj;
                // Both lat and lon must be Double values; a null map or a missing or non-Double
                // value leaves all state unchanged.
                Object latValue = map != null ? map.get("lat") : null;
                Double latitude = latValue instanceof Double ? (Double) latValue : null;
                if (latitude != null) {
                    double doubleValue = latitude.doubleValue();
                    Object lonValue = map != null ? map.get("lon") : null;
                    Double longitude = lonValue instanceof Double ? (Double) lonValue : null;
                    if (longitude != null) {
                        double doubleValue2 = longitude.doubleValue();
                        Double currentLatitude = speedTestFragment2.userLatitude;
                        Double currentLongitude;
                        // Updates only when no position is stored or either coordinate differs, so
                        // repeating the same position is ignored. Example: stored (10.0, 20.0) and
                        // incoming (10.0, 20.5) updates; incoming (10.0, 20.0) does nothing.
                        if (currentLatitude == null || currentLatitude.doubleValue() != doubleValue || (currentLongitude = speedTestFragment2.userLongitude) == null || currentLongitude.doubleValue() != doubleValue2) {
                            speedTestFragment2.userLatitude = latitude;
                            speedTestFragment2.userLongitude = longitude;
                            Object cityValue = map.get("city");
                            // A missing or non-string city stores null, replacing any earlier
                            // label.
                            speedTestFragment2.userLabel = cityValue instanceof String ? (String) cityValue : null;
                            // Prefers query as the device IP and falls back to ip when query is
                            // missing or not a string.
                            Object queryValue = map.get("query");
                            String str = queryValue instanceof String ? (String) queryValue : null;
                            if (str == null) {
                                Object ipValue = map.get("ip");
                                str = ipValue instanceof String ? (String) ipValue : null;
                            }
                            speedTestFragment2.deviceIp = str;
                            // Redraws only when both the map and the binding exist; otherwise the
                            // new values are just stored.
                            if (speedTestFragment2.googleMap != null && speedTestFragment2.binding != null) {
                                speedTestFragment2.renderServerInfo();
                                speedTestFragment2.updateMap();
                            }
                        }
                    }
                }
                return Unit.INSTANCE;
            default:
                Fragment hostFragment = this.fragment;
                HomeCardModel lHomeCardModel = (HomeCardModel) obj;
                // A null model fails here with a parameter check error.
                Intrinsics.checkNotNullParameter(lHomeCardModel, "model");
                FragmentActivity activity = hostFragment.requireActivity();
                Intrinsics.checkNotNullExpressionValue(activity, "requireActivity(...)");
                LifecycleOwner viewLifecycleOwner = hostFragment.getViewLifecycleOwner();
                Intrinsics.checkNotNullExpressionValue(viewLifecycleOwner, "getViewLifecycleOwner(...)");
                // Passes the card to the shared click handler with the view lifecycle scope, so
                // coroutines launched in that scope end with the view.
                CardClickHandler.INSTANCE.open(activity, LifecycleOwnerKt.getLifecycleScope(viewLifecycleOwner), lHomeCardModel);
                return Unit.INSTANCE;
        }
    }
}
