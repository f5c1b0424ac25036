/*
 * Shows a speed test screen that follows a test run by SpeedTestService through its progress and
 * completion broadcasts. It draws download, upload and a status label, plus the route between the
 * device, the VPN server and a CDN datacenter on a display-only Google map. Results are held in
 * instance fields and mirrored to MmkvManager settings under speed_test_* keys, with older results
 * kept in indexed history slots 1 to 50. restoreSavedResults and the completion receiver fill the
 * fields, and renderResults, renderServerInfo and updateMap draw from them. The testing and
 * stopRequested flags are passed between onPause, onResume and the receiver, so a test still
 * running in the service is picked up again when the screen returns. The fragment forwards its
 * lifecycle callbacks to the MapView, and binding is only set between onCreateView and
 * onDestroyView.
 */
package com.dalrinia.vpn.ui;

import app.core.CarouselBinding;
import app.core.CarouselUtils;
import app.core.CardMapper;

import app.core.DatacenterInfo;
import app.core.Datacenters;
import app.core.EdgeInsets;
import app.core.HomeCardAdapter;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlin.coroutines.EmptyCoroutineContext;
import androidx.lifecycle.LifecycleOwnerKt;
import kotlinx.coroutines.Job;
import androidx.lifecycle.ViewModelLazy;
import kotlin.jvm.internal.Reflection;
import app.core.LiveDataObserver;
import app.core.LogHelper2;
import app.core.ObserveCoroutine;
import app.core.SpeedTestBinding;
import app.core.SpeedTestCallback;
import app.core.SpeedTestClickListener;
import app.core.SpeedTestTask;
import androidx.viewbinding.ViewBindings;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import app.core.StringFormatter;
import app.core.CloudflareTraceProbe;
import app.core.UpdateCheckCoroutineKt;
import kotlin.Pair;
import app.core.ViewModelProducer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrinia.vpn.handler.CardsRepository;
import com.dalrinia.vpn.handler.LimitController;
import com.dalrinia.vpn.handler.MmkvManager;
import com.dalrinia.vpn.service.SpeedTestService;
import com.dalrinia.vpn.site.R;
import com.dalrinia.vpn.subscription.CardsResponse;
import com.dalrinia.vpn.subscription.CarouselRailsDto;
import com.dalrinia.vpn.subscription.RailTile;
import com.dalrinia.vpn.viewmodel.MainViewModel;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Implements OnMapReadyCallback so that getMapAsync in onViewCreated hands the GoogleMap back to
 * onMapReady.
 */
public final class SpeedTestFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Resolves the MainViewModel lazily on the first getViewModel call. ViewModelLazy takes the
     * three ViewModelProducer instances as its store, factory and extras producers, in that
     * constructor order.
     */
    public final ViewModelLazy viewModel$delegate = new ViewModelLazy(Reflection.getOrCreateKotlinClass(MainViewModel.class), new ViewModelProducer(this, 0), new ViewModelProducer(this, 2), new ViewModelProducer(this, 1));

    /**
     * Holds the inflated views. It is set at the end of onCreateView and cleared at the end of
     * onDestroyView, so it is null whenever no view exists; methods that check it for null can be
     * reached from callbacks that outlive the view.
     */
    public SpeedTestBinding binding;

    /**
     * Job that watches a running test; onPause cancels and clears it when it interrupts a test,
     * and onDestroyView does the same.
     */
    public Job observeJob;

    /**
     * Progress animation job. At most one runs, because startProgressJob cancels the previous job
     * before it launches a new one.
     */
    public Job progressJob;
    /**
     * Last measured speeds; zero or less means no result, which makes renderResults show the
     * placeholder numbers.
     */
    public double downloadSpeed;
    public double uploadSpeed;
    public long latency;
    /**
     * Wall-clock millis taken from System.currentTimeMillis when a completion broadcast arrives,
     * or restored from storage.
     */
    public long lastTestTime;
    /**
     * True while a test is believed to be running; updateButtonState keeps the start button
     * disabled while it is set.
     */
    public boolean testing;
    /**
     * Set when onPause cuts a run short or when onResume finds the service still running; the
     * completion receiver and the next idle onResume clear it.
     */
    public boolean stopRequested;
    /**
     * Appended to the result status text and stored with each result; empty when nothing is known.
     */
    public String testProtocol = "";
    /**
     * Server position and labels for the map and the info rows; a null coordinate hides the server
     * marker and the route rows.
     */
    public Double serverLatitude;
    public Double serverLongitude;
    public String serverLocation;
    public String serverIp;
    public String deviceIp;
    /**
     * Device position and label; when they are null the user marker is not drawn and the default
     * location string is used.
     */
    public Double userLatitude;
    public Double userLongitude;
    public String userLabel;
    /**
     * Set by onMapReady and cleared in onDestroyView; updateMap does nothing while it is null.
     */
    public GoogleMap googleMap;
    public HomeCardAdapter railAdapter;

    /**
     * Fallback CDN position, used until a stored datacenter code replaces it. The CDN marker
     * itself is drawn only once cdnCode is non-empty.
     */
    public LatLng cdnLocation = new LatLng(37.7749, -122.4194);
    public String cdnCity = "Cloudflare CDN";
    /**
     * Empty means no datacenter is known. updateMap checks its length to decide whether to draw
     * the CDN marker and its route leg.
     */
    public String cdnCode = "";

    /**
     * Shown by formatSpeed for a speed that is not positive, and as the status text when there is
     * no result.
     */
    public final String dashText = "\u2014";
    /**
     * Numbers that renderResults shows in place of a missing speed, formatted without decimals,
     * for example '254 Mbps'.
     */
    public final double downloadPlaceholder = 254.0d;
    public final double uploadPlaceholder = 123.0d;

    /**
     * Handles the progress and completion broadcasts. It is registered in onResume and
     * unregistered in onPause, so it only updates the screen while the fragment is resumed.
     */
    public final BroadcastReceiver speedTestReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // A null intent or a null action is ignored.
            String action = intent != null ? intent.getAction() : null;
            if (action == null) {
                return;
            }
            int hashCode = action.hashCode();
            SpeedTestFragment speedTestFragment = SpeedTestFragment.this;
            // A branch runs only when both the integer hash and the exact action string match; any
            // other action returns without changes.
            if (hashCode == -1743967706) {
                if (action.equals("com.dalrinia.vpn.SPEED_TEST_PROGRESS")) {
                    // A missing progress extra reads as 0. The same formatted text goes on the
                    // button and on the progress label, so a progress of 40 shows testing_speed
                    // formatted with 40 in both places.
                    int intExtra = intent.getIntExtra("progress", 0);
                    // The receiver can still fire after the view is gone, so nothing is drawn
                    // without a binding.
                    if (speedTestFragment.binding != null) {
                        SpeedTestBinding speedTestBinding = speedTestFragment.binding;
                        speedTestBinding.progressBar.setProgress(intExtra);
                        SpeedTestBinding speedTestBinding2 = speedTestFragment.binding;
                        speedTestBinding2.btnStartTest.setText(speedTestFragment.getString(R.string.testing_speed, Integer.valueOf(intExtra)));
                        SpeedTestBinding speedTestBinding3 = speedTestFragment.binding;
                        speedTestBinding3.tvProgressText.setText(speedTestFragment.getString(R.string.testing_speed, Integer.valueOf(intExtra)));
                        return;
                    }
                    return;
                }
                return;
            }
            if (hashCode != -1342334670 || !action.equals("com.dalrinia.vpn.SPEED_TEST_COMPLETE")) {
                return;
            }
            // Missing extras default to 0, and renderResults treats 0 as no result and shows the
            // placeholders.
            speedTestFragment.downloadSpeed = intent.getDoubleExtra("download_speed", 0.0d);
            speedTestFragment.uploadSpeed = intent.getDoubleExtra("upload_speed", 0.0d);
            speedTestFragment.latency = intent.getLongExtra("latency", 0L);
            // The completion time is taken here, when the broadcast is received, rather than read
            // from an extra.
            speedTestFragment.lastTestTime = System.currentTimeMillis();
            // Clearing both flags lets updateButtonState enable the button again, and lets the
            // next onResume treat the screen as idle.
            speedTestFragment.testing = false;
            speedTestFragment.stopRequested = false;
            // The fields change even without a view. The screen is redrawn only when a binding
            // exists, and the animation is stopped first so the arrows return to the neutral color
            // before the results appear.
            if (speedTestFragment.binding != null) {
                speedTestFragment.stopProgressJob();
                speedTestFragment.updateButtonState();
                speedTestFragment.renderResults();
            }
        }
    };

    /**
     * Reloads the stored CDN datacenter into cdnCode, cdnLocation and cdnCity. A missing or empty
     * code leaves all three unchanged. A missing city falls back to the city and country returned
     * by Datacenters.lookup, joined with ', '.
     */
    public static final void access$restoreCdnLocation(SpeedTestFragment speedTestFragment) {
        MmkvManager mmkvManager = MmkvManager.INSTANCE;
        String decodeSettingsString = mmkvManager.decodeSettingsString("speed_test_cf_code");
        String decodeSettingsString2 = mmkvManager.decodeSettingsString("speed_test_cf_city");
        if (decodeSettingsString == null || decodeSettingsString.length() == 0) {
            return;
        }
        speedTestFragment.cdnCode = decodeSettingsString;
        DatacenterInfo datacenterInfo = Datacenters.lookup(decodeSettingsString);
        speedTestFragment.cdnLocation = datacenterInfo.location;
        if (decodeSettingsString2 == null) {
            decodeSettingsString2 = LogHelper2.join(datacenterInfo.city, ", ", datacenterInfo.country);
        }
        speedTestFragment.cdnCity = decodeSettingsString2;
    }

    /**
     * Stores the current result and moves the previous one into history, and does nothing unless
     * both speeds are positive. The order matters: the history slots shift first, then the current
     * speed_test_* entry is copied into slot 1, then it is overwritten with the new fields, so no
     * entry is replaced before it has been moved. Finally, if a server is selected, that server's
     * status is updated.
     */
    public static final void access$saveSpeedHistory(SpeedTestFragment speedTestFragment) {
        if (speedTestFragment.downloadSpeed <= 0.0d || speedTestFragment.uploadSpeed <= 0.0d) {
            return;
        }
        // Shift the stored history entries down by one slot to make room for the previous result.
        for (int i = 49; i > 0; i--) {
            MmkvManager mmkvManager = MmkvManager.INSTANCE;
            // Reads every field of history slot i.
            String historyDownload = StringFormatter.decodeIndexed("speed_test_history_", i, "_download", mmkvManager);
            String historyUpload = StringFormatter.decodeIndexed("speed_test_history_", i, "_upload", mmkvManager);
            String historyLatency = StringFormatter.decodeIndexed("speed_test_history_", i, "_latency", mmkvManager);
            String historyTime = StringFormatter.decodeIndexed("speed_test_history_", i, "_time", mmkvManager);
            String historyProtocol = StringFormatter.decodeIndexed("speed_test_history_", i, "_protocol", mmkvManager);
            String historyCfCode = StringFormatter.decodeIndexed("speed_test_history_", i, "_cf_code", mmkvManager);
            String historyCfCity = StringFormatter.decodeIndexed("speed_test_history_", i, "_cf_city", mmkvManager);
            // A slot is copied only when its download, upload and time all exist. A missing
            // latency becomes '0', and a missing protocol, code or city becomes an empty string.
            // Counting down from 49 moves slot 49 to 50 before slot 48 lands on 49, so each slot
            // is read before it is overwritten. Whatever was in slot 50 is replaced.
            if (historyDownload != null && historyUpload != null && historyTime != null) {
                int i2 = i + 1;
                mmkvManager.encodeSettings("speed_test_history_" + i2 + "_download", historyDownload);
                mmkvManager.encodeSettings("speed_test_history_" + i2 + "_upload", historyUpload);
                mmkvManager.encodeSettings(LogHelper2.concat(i2, "speed_test_history_", "_latency"), historyLatency != null ? historyLatency : "0");
                mmkvManager.encodeSettings("speed_test_history_" + i2 + "_time", historyTime);
                StringBuilder sb = new StringBuilder("speed_test_history_");
                String protocolKey = LogHelper2.build(sb, i2, "_protocol");
                if (historyProtocol == null) {
                    historyProtocol = "";
                }
                mmkvManager.encodeSettings(protocolKey, historyProtocol);
                mmkvManager.encodeSettings("speed_test_history_" + i2 + "_cf_code", historyCfCode == null ? "" : historyCfCode);
                mmkvManager.encodeSettings("speed_test_history_" + i2 + "_cf_city", historyCfCity == null ? "" : historyCfCity);
            }
        }
        MmkvManager mmkvManager2 = MmkvManager.INSTANCE;
        String strDecodeSettingsString = mmkvManager2.decodeSettingsString("speed_test_download");
        String strDecodeSettingsString2 = mmkvManager2.decodeSettingsString("speed_test_upload");
        String strDecodeSettingsString3 = mmkvManager2.decodeSettingsString("speed_test_latency");
        String strDecodeSettingsString4 = mmkvManager2.decodeSettingsString("speed_test_time");
        String strDecodeSettingsString5 = mmkvManager2.decodeSettingsString("speed_test_protocol");
        String strDecodeSettingsString6 = mmkvManager2.decodeSettingsString("speed_test_cf_code");
        String strDecodeSettingsString7 = mmkvManager2.decodeSettingsString("speed_test_cf_city");
        // The previous current result becomes history slot 1 only when its download, upload and
        // time exist, with the same defaults as in the shift above.
        if (strDecodeSettingsString != null && strDecodeSettingsString2 != null && strDecodeSettingsString4 != null) {
            mmkvManager2.encodeSettings("speed_test_history_1_download", strDecodeSettingsString);
            mmkvManager2.encodeSettings("speed_test_history_1_upload", strDecodeSettingsString2);
            if (strDecodeSettingsString3 == null) {
                strDecodeSettingsString3 = "0";
            }
            mmkvManager2.encodeSettings("speed_test_history_1_latency", strDecodeSettingsString3);
            mmkvManager2.encodeSettings("speed_test_history_1_time", strDecodeSettingsString4);
            if (strDecodeSettingsString5 == null) {
                strDecodeSettingsString5 = "";
            }
            mmkvManager2.encodeSettings("speed_test_history_1_protocol", strDecodeSettingsString5);
            mmkvManager2.encodeSettings("speed_test_history_1_cf_code", strDecodeSettingsString6 == null ? "" : strDecodeSettingsString6);
            mmkvManager2.encodeSettings("speed_test_history_1_cf_city", strDecodeSettingsString7 == null ? "" : strDecodeSettingsString7);
        }
        mmkvManager2.encodeSettings("speed_test_download", String.valueOf(speedTestFragment.downloadSpeed));
        mmkvManager2.encodeSettings("speed_test_upload", String.valueOf(speedTestFragment.uploadSpeed));
        mmkvManager2.encodeSettings("speed_test_latency", String.valueOf(speedTestFragment.latency));
        mmkvManager2.encodeSettings("speed_test_time", String.valueOf(speedTestFragment.lastTestTime));
        mmkvManager2.encodeSettings("speed_test_protocol", speedTestFragment.testProtocol);
        mmkvManager2.encodeSettings("speed_test_cf_code", speedTestFragment.cdnCode);
        mmkvManager2.encodeSettings("speed_test_cf_city", speedTestFragment.cdnCity);
        // Without a selected server, no per-server status is written.
        String selectServer = mmkvManager2.getSelectServer();
        if (selectServer == null || selectServer.length() == 0) {
            return;
        }
        // Status and time are stored per server under keys that end with the selected server
        // value. Setting configOwnersLive to true then notifies the view model's observers.
        String strClassifySpeed = classifySpeed(speedTestFragment.downloadSpeed, speedTestFragment.uploadSpeed);
        mmkvManager2.encodeSettings("speed_status_".concat(selectServer), strClassifySpeed);
        mmkvManager2.encodeSettings("speed_status_time_".concat(selectServer), String.valueOf(speedTestFragment.lastTestTime));
        speedTestFragment.getViewModel().configOwnersLive.setValue(Boolean.TRUE);
    }

    /**
     * Draws a round 16dp marker: a filled circle in the given color with a white ring 2dp wide. At
     * density 2 the bitmap is 32x32 px, the stroke is 4 px, the center is at 16 and the radius is
     * 12. The stroke's outer half therefore reaches 14 and stays inside the bitmap.
     */
    public static BitmapDescriptor access$createMarkerIcon(SpeedTestFragment speedTestFragment, int i) {
        float f = speedTestFragment.getResources().getDisplayMetrics().density;
        int i2 = (int) (16 * f);
        float f2 = 2 * f;
        Bitmap bitmapCreateBitmap = Bitmap.createBitmap(i2, i2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapCreateBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(i);
        float f3 = i2 / 2.0f;
        float f4 = f3 - f2;
        canvas.drawCircle(f3, f3, f4, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(f2);
        // -1 is opaque white as an Android ARGB int, so the ring is white whatever the fill color
        // is.
        paint.setColor(-1);
        canvas.drawCircle(f3, f3, f4, paint);
        BitmapDescriptor bitmapDescriptorFromBitmap = BitmapDescriptorFactory.fromBitmap(bitmapCreateBitmap);
        return bitmapDescriptorFromBitmap;
    }

    /**
     * Returns 'none' only when both speeds are zero or less. Otherwise the faster of the two
     * decides: 4.0 or more is 'good' and anything lower is 'medium'. For example, (3.5, 4.0) gives
     * good, (2.0, 1.0) gives medium and (0.0, 5.0) gives good. The raw values are compared, not
     * the scaled values that formatSpeed displays.
     */
    public static String classifySpeed(double download, double upload) {
        if (download <= 0.0d && upload <= 0.0d) {
            return "none";
        }
        return Math.max(download, upload) >= 4.0d ? "good" : "medium";
    }

    /**
     * Enables the start button only when the view model reports the VPN as active and no test is
     * running; a null VPN value counts as inactive. The tint shows the VPN state alone: accent
     * when active, error color otherwise. The VPN-required notice is GONE (8) when the VPN is
     * active and VISIBLE (0) otherwise.
     */
    public final void updateButtonState() {
        if (this.binding == null) {
            return;
        }
        // A detached fragment has no context to resolve colors from, so the update is skipped.
        Context context = getContext();
        if (context != null) {
            boolean vpnActive = Intrinsics.areEqual(getViewModel().getVpnActive().getValue(), Boolean.TRUE);
            SpeedTestBinding speedTestBinding = this.binding;
            speedTestBinding.btnStartTest.setEnabled(vpnActive && !this.testing);
            SpeedTestBinding speedTestBinding2 = this.binding;
            speedTestBinding2.btnStartTest.setBackgroundTintList(ColorStateList.valueOf(context.getColor(vpnActive ? R.color.asmo_accent : R.color.colorError)));
            SpeedTestBinding speedTestBinding3 = this.binding;
            speedTestBinding3.tvVpnRequired.setVisibility(vpnActive ? 8 : 0);
        }
    }

    /**
     * Redraws every marker and route line from the current fields, then moves the camera. The user
     * marker needs both user coordinates. The server marker, the user-to-server line and the CDN
     * leg need an active VPN and both server coordinates. The CDN marker also needs a non-empty
     * cdnCode.
     */
    public final void updateMap() {
        GoogleMap googleMap = this.googleMap;
        if (googleMap == null) {
            return;
        }
        Context context = getContext();
        if (context != null) {
            boolean vpnActive = Intrinsics.areEqual(getViewModel().getVpnActive().getValue(), Boolean.TRUE);
            // Clearing first keeps repeated calls from stacking markers and lines.
            googleMap.clear();
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            BitmapDescriptor bitmapDescriptorAccess$createMarkerIcon = access$createMarkerIcon(this, context.getColor(R.color.asmo_accent));
            // The user marker is accent-colored, the server marker uses the connected color, and
            // the CDN marker below is orange.
            BitmapDescriptor bitmapDescriptorAccess$createMarkerIcon2 = access$createMarkerIcon(this, context.getColor(R.color.colorConnected));
            // Number of markers placed; the camera fits all of them once there are at least two.
            int i = 0;
            if (this.userLatitude != null && this.userLongitude != null) {
                LatLng latLng = new LatLng(this.userLatitude.doubleValue(), this.userLongitude.doubleValue());
                MarkerOptions markerOptionsPosition = new MarkerOptions().position(latLng);
                String str = this.userLabel;
                if (str == null) {
                    str = getString(R.string.your_location);
                }
                // anchor(0.5, 0.5) centers the round icon on the position instead of standing it
                // on its bottom edge.
                googleMap.addMarker(markerOptionsPosition.title(str).icon(bitmapDescriptorAccess$createMarkerIcon).anchor(0.5f, 0.5f));
                builder.include(latLng);
                i = 1;
            }
            if (vpnActive && this.serverLatitude != null && this.serverLongitude != null) {
                LatLng latLng2 = new LatLng(this.serverLatitude.doubleValue(), this.serverLongitude.doubleValue());
                MarkerOptions markerOptionsPosition2 = new MarkerOptions().position(latLng2);
                String str2 = this.serverLocation;
                if (str2 == null) {
                    str2 = "VPN Server";
                }
                googleMap.addMarker(markerOptionsPosition2.title(str2).icon(bitmapDescriptorAccess$createMarkerIcon2).anchor(0.5f, 0.5f));
                builder.include(latLng2);
                i++;
                // The user-to-server line needs both ends, so it is skipped when the user position
                // is unknown even though the server marker is drawn.
                if (this.userLatitude != null && this.userLongitude != null) {
                    googleMap.addPolyline(new PolylineOptions().add(new LatLng(this.userLatitude.doubleValue(), this.userLongitude.doubleValue()), latLng2).width(5.0f).color(context.getColor(R.color.asmo_accent)));
                }
                if (this.cdnCode.length() > 0) {
                    BitmapDescriptor bitmapDescriptorAccess$createMarkerIcon3 = access$createMarkerIcon(this, context.getColor(R.color.asmo_accent_orange));
                    googleMap.addMarker(new MarkerOptions().position(this.cdnLocation).title(this.cdnCity).snippet(this.cdnCode).icon(bitmapDescriptorAccess$createMarkerIcon3).anchor(0.5f, 0.5f));
                    builder.include(this.cdnLocation);
                    i++;
                    googleMap.addPolyline(new PolylineOptions().add(latLng2, this.cdnLocation).width(5.0f).color(context.getColor(R.color.asmo_accent_orange)));
                }
            }
            // With zero or one marker there is no area to fit. The camera zooms to level 4 on the
            // user, or stays where it is if the user is unknown. For example, with the VPN off and
            // the user known, i is 1 and the result is a zoom-4 view of the user.
            if (i < 2) {
                if (this.userLatitude == null || this.userLongitude == null) {
                    return;
                }
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(this.userLatitude.doubleValue(), this.userLongitude.doubleValue()), 4.0f));
                return;
            }
            // Two or three markers are fitted with 80dp of padding, which is 240 px at density 3.
            // If building or applying the bounds throws, the camera falls back to zoom 3 on the
            // user, or stays put if the user is unknown.
            try {
                LatLngBounds latLngBoundsBuild = builder.build();
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBoundsBuild, (int) (80 * getResources().getDisplayMetrics().density)));
            } catch (Exception e) {
                if (this.userLatitude == null || this.userLongitude == null) {
                    return;
                }
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(this.userLatitude.doubleValue(), this.userLongitude.doubleValue()), 3.0f));
            }
        }
    }

    /**
     * Formats a positive speed with one decimal in the US locale. When LimitController does not
     * report a limit, the value is tripled first: 10.0 becomes '30.0 Mbps', while a limited state
     * shows '10.0 Mbps'. Zero or a negative speed gives the dash.
     */
    public final String formatSpeed(double d) {
        if (d > 0.0d) {
            double d2 = LimitController.INSTANCE.isLimited() ? d : d * 3.0d;
            return String.format(Locale.US, "%.1f Mbps", Arrays.copyOf(new Object[]{Double.valueOf(d2)}, 1));
        }
        return this.dashText;
    }

    /**
     * Each call goes through the lazy delegate, which creates the view model the first time it is
     * read.
     */
    public final MainViewModel getViewModel() {
        return (MainViewModel) this.viewModel$delegate.getValue();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewInflate = inflater.inflate(R.layout.fragment_speed_test, container, false);
        int i = R.id.arrow1a;
        TextView textView = (TextView) ViewBindings.findChildViewById(viewInflate, R.id.arrow1a);
        if (textView != null) {
            i = R.id.arrow1b;
            TextView textView2 = (TextView) ViewBindings.findChildViewById(viewInflate, R.id.arrow1b);
            if (textView2 != null) {
                i = R.id.btnStartTest;
                MaterialButton materialButton = (MaterialButton) ViewBindings.findChildViewById(viewInflate, R.id.btnStartTest);
                if (materialButton != null) {
                    i = R.id.homeSocialCarousel;
                    View carouselView = ViewBindings.findChildViewById(viewInflate, R.id.homeSocialCarousel);
                    if (carouselView != null) {
                        // The carousel child gets its own CarouselBinding, which is nested inside
                        // the screen binding.
                        CarouselBinding carouselBinding = CarouselBinding.bind(carouselView);
                        i = R.id.layoutArrows1;
                        LinearLayout linearLayout = (LinearLayout) ViewBindings.findChildViewById(viewInflate, R.id.layoutArrows1);
                        if (linearLayout != null) {
                            i = R.id.layoutProgress;
                            if (((LinearLayout) ViewBindings.findChildViewById(viewInflate, R.id.layoutProgress)) != null) {
                                i = R.id.layoutResults;
                                if (((LinearLayout) ViewBindings.findChildViewById(viewInflate, R.id.layoutResults)) != null) {
                                    i = R.id.layoutRoute;
                                    if (((LinearLayout) ViewBindings.findChildViewById(viewInflate, R.id.layoutRoute)) != null) {
                                        i = R.id.layoutServerLocation;
                                        LinearLayout linearLayout5 = (LinearLayout) ViewBindings.findChildViewById(viewInflate, R.id.layoutServerLocation);
                                        if (linearLayout5 != null) {
                                            i = R.id.mapPlaceholder;
                                            LinearLayout linearLayout6 = (LinearLayout) ViewBindings.findChildViewById(viewInflate, R.id.mapPlaceholder);
                                            if (linearLayout6 != null) {
                                                i = R.id.mapView;
                                                MapView mapView = (MapView) ViewBindings.findChildViewById(viewInflate, R.id.mapView);
                                                if (mapView != null) {
                                                    i = R.id.progressBar;
                                                    ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(viewInflate, R.id.progressBar);
                                                    if (progressBar != null) {
                                                        i = R.id.sectionMap;
                                                        if (((LinearLayout) ViewBindings.findChildViewById(viewInflate, R.id.sectionMap)) != null) {
                                                            i = R.id.sectionTest;
                                                            if (((LinearLayout) ViewBindings.findChildViewById(viewInflate, R.id.sectionTest)) != null) {
                                                                i = R.id.sectionTitle;
                                                                TextView textView3 = (TextView) ViewBindings.findChildViewById(viewInflate, R.id.sectionTitle);
                                                                if (textView3 != null) {
                                                                    i = R.id.tvDeviceIP;
                                                                    TextView textView4 = (TextView) ViewBindings.findChildViewById(viewInflate, R.id.tvDeviceIP);
                                                                    if (textView4 != null) {
                                                                        i = R.id.tvDeviceLocation;
                                                                        TextView textView5 = (TextView) ViewBindings.findChildViewById(viewInflate, R.id.tvDeviceLocation);
                                                                        if (textView5 != null) {
                                                                            i = R.id.tvDownloadSpeed;
                                                                            TextView textView6 = (TextView) ViewBindings.findChildViewById(viewInflate, R.id.tvDownloadSpeed);
                                                                            if (textView6 != null) {
                                                                                i = R.id.tvLastTestTime;
                                                                                if (((TextView) ViewBindings.findChildViewById(viewInflate, R.id.tvLastTestTime)) != null) {
                                                                                    i = R.id.tvLatency;
                                                                                    if (((TextView) ViewBindings.findChildViewById(viewInflate, R.id.tvLatency)) != null) {
                                                                                        i = R.id.tvMapPlaceholder;
                                                                                        if (((TextView) ViewBindings.findChildViewById(viewInflate, R.id.tvMapPlaceholder)) != null) {
                                                                                            i = R.id.tvProgressText;
                                                                                            TextView textView7 = (TextView) ViewBindings.findChildViewById(viewInflate, R.id.tvProgressText);
                                                                                            if (textView7 != null) {
                                                                                                i = R.id.tvResultStatus;
                                                                                                TextView textView8 = (TextView) ViewBindings.findChildViewById(viewInflate, R.id.tvResultStatus);
                                                                                                if (textView8 != null) {
                                                                                                    i = R.id.tvRouteMode;
                                                                                                    TextView textView9 = (TextView) ViewBindings.findChildViewById(viewInflate, R.id.tvRouteMode);
                                                                                                    if (textView9 != null) {
                                                                                                        i = R.id.tvServerIP;
                                                                                                        TextView textView10 = (TextView) ViewBindings.findChildViewById(viewInflate, R.id.tvServerIP);
                                                                                                        if (textView10 != null) {
                                                                                                            i = R.id.tvServerLocation;
                                                                                                            TextView textView11 = (TextView) ViewBindings.findChildViewById(viewInflate, R.id.tvServerLocation);
                                                                                                            if (textView11 != null) {
                                                                                                                i = R.id.tvTestingProtocol;
                                                                                                                TextView textView12 = (TextView) ViewBindings.findChildViewById(viewInflate, R.id.tvTestingProtocol);
                                                                                                                if (textView12 != null) {
                                                                                                                    i = R.id.tvUploadSpeed;
                                                                                                                    TextView textView13 = (TextView) ViewBindings.findChildViewById(viewInflate, R.id.tvUploadSpeed);
                                                                                                                    if (textView13 != null) {
                                                                                                                        i = R.id.tvVpnRequired;
                                                                                                                        TextView textView14 = (TextView) ViewBindings.findChildViewById(viewInflate, R.id.tvVpnRequired);
                                                                                                                        if (textView14 != null) {
                                                                                                                            NestedScrollView root = (NestedScrollView) viewInflate;
                                                                                                                            this.binding = new SpeedTestBinding(root, textView, textView2, materialButton, carouselBinding, linearLayout, linearLayout5, linearLayout6, mapView, progressBar, textView3, textView4, textView5, textView6, textView7, textView8, textView9, textView10, textView11, textView12, textView13, textView14);
                                                                                                                            return root;
                                                                                                                        }
                                                                                                                    }
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup in the chain above returned null.
        throw new NullPointerException("Missing required view with ID: ".concat(viewInflate.getResources().getResourceName(i)));
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        Job jobHandle = this.observeJob;
        if (jobHandle != null) {
            jobHandle.cancel(null);
        }
        this.observeJob = null;
        Job jobHandle2 = this.progressJob;
        if (jobHandle2 != null) {
            jobHandle2.cancel(null);
        }
        this.progressJob = null;
        SpeedTestBinding speedTestBinding = this.binding;
        speedTestBinding.mapView.onDestroy();
        this.googleMap = null;
        SpeedTestBinding speedTestBinding2 = this.binding;
        if (speedTestBinding2 != null) {
            ((RecyclerView) speedTestBinding2.homeSocialCarousel.recyclerView).setAdapter(null);
        }
        this.railAdapter = null;
        this.binding = null;
    }

    @Override
    public final void onLowMemory() {
        super.onLowMemory();
        SpeedTestBinding speedTestBinding = this.binding;
        if (speedTestBinding != null) {
            speedTestBinding.mapView.onLowMemory();
        }
    }

    @Override // com.google.android.gms.maps.OnMapReadyCallback
    public final void onMapReady(GoogleMap map) {
        this.googleMap = map;
        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setScrollGesturesEnabled(false);
        uiSettings.setZoomGesturesEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setTiltGesturesEnabled(false);
        map.setOnMapClickListener(null);
        SpeedTestBinding speedTestBinding = this.binding;
        speedTestBinding.mapPlaceholder.setVisibility(View.GONE);
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(getViewLifecycleOwner()), Dispatchers.getIO(), CoroutineStart.DEFAULT, (scope, c) -> UpdateCheckCoroutineKt.loadSpeedTestLocations(this, c));
    }

    @Override
    public final void onPause() {
        // Pauses the MapView and unregisters the receiver. Any exception from unregistering, for
        // example when the receiver was never registered, is swallowed.
        super.onPause();
        SpeedTestBinding speedTestBinding = this.binding;
        speedTestBinding.mapView.onPause();
        try {
            requireContext().unregisterReceiver(this.speedTestReceiver);
        } catch (Exception unused) {
        }
        // Only a running test that has not yet been asked to stop is handled. The observing job
        // and the progress animation end here, and stopRequested tells onResume that this run was
        // cut short. The test itself goes on in SpeedTestService, which onResume tracks.
        if (!this.testing || this.stopRequested) {
            return;
        }
        Job jobHandle = this.observeJob;
        // A test counts as interrupted only while its observing job is active; if the job already
        // finished, the flags are left untouched.
        if (jobHandle != null && jobHandle.isActive()) {
            this.stopRequested = true;
            Job jobHandle2 = this.observeJob;
            if (jobHandle2 != null) {
                jobHandle2.cancel(null);
            }
            this.observeJob = null;
            stopProgressJob();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        SpeedTestBinding speedTestBinding = this.binding;
        speedTestBinding.mapView.onResume();
        updateButtonState();
        updateRailCards();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dalrinia.vpn.SPEED_TEST_PROGRESS");
        intentFilter.addAction("com.dalrinia.vpn.SPEED_TEST_COMPLETE");
        // From API 33 on, a runtime receiver must declare its export mode. Flag 4 is
        // Context.RECEIVER_NOT_EXPORTED, so other apps cannot deliver these actions to it.
        if (Build.VERSION.SDK_INT >= 33) {
            requireContext().registerReceiver(this.speedTestReceiver, intentFilter, 4);
        } else {
            requireContext().registerReceiver(this.speedTestReceiver, intentFilter);
        }
        // When the service has stopped, a run cut short (stopRequested) ends as not testing and
        // the stored result is shown. If no test was running, the stored speeds are shown when
        // both parse as positive numbers; otherwise renderResults draws the current fields. When
        // testing is true but stopRequested is false, the screen is left unchanged.
        if (!SpeedTestService.running) {
            if (this.stopRequested) {
                this.stopRequested = false;
                this.testing = false;
                restoreSavedResults();
                return;
            }
            if (!this.testing) {
                Double d = null;
                MmkvManager mmkvManager = MmkvManager.INSTANCE;
                String strDecodeSettingsString = mmkvManager.decodeSettingsString("speed_test_download");
                Double savedDownload = strDecodeSettingsString != null ? StringsKt.toDoubleOrNull(strDecodeSettingsString) : null;
                String strDecodeSettingsString2 = mmkvManager.decodeSettingsString("speed_test_upload");
                if (strDecodeSettingsString2 != null) {
                    d = StringsKt.toDoubleOrNull(strDecodeSettingsString2);
                }
                // Both stored speeds must parse and be positive. For example, '12.3' and '4.0' are
                // restored, while an empty string or '0.0' falls through to renderResults with the
                // current fields.
                if (savedDownload != null && d != null && savedDownload.doubleValue() > 0.0d && d.doubleValue() > 0.0d) {
                    restoreSavedResults();
                    return;
                }
                renderResults();
                return;
            }
            return;
        }
        // The service is still running, so the screen goes back into testing mode: the button is
        // disabled and the animation restarts. Setting stopRequested makes a later onPause skip
        // its interruption path; the completion receiver or the next idle onResume clears it.
        this.testing = true;
        this.stopRequested = true;
        SpeedTestBinding speedTestBinding2 = this.binding;
        speedTestBinding2.btnStartTest.setEnabled(false);
        startProgressJob();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        MapView mapView;
        if (this.binding != null) {
            SpeedTestBinding speedTestBinding = this.binding;
            if (speedTestBinding == null || (mapView = speedTestBinding.mapView) == null) {
                return;
            }
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        SpeedTestBinding speedTestBinding = this.binding;
        speedTestBinding.mapView.onStart();
    }

    @Override
    public final void onStop() {
        super.onStop();
        SpeedTestBinding speedTestBinding = this.binding;
        speedTestBinding.mapView.onStop();
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EdgeInsets.applyTo(getViewLifecycleOwner(), this.binding.root);
        Bundle arguments = getArguments();
        if (arguments != null && arguments.getBoolean("pushed")) {
            // mutate gives this drawable its own state, so tinting it does not change other
            // drawables loaded from the same resource.
            Drawable drawable = requireContext().getDrawable(R.drawable.ic_arrow_back);
            if (drawable != null) {
                drawable = drawable.mutate();
            }
            if (drawable != null) {
                drawable.setTint(requireContext().getColor(R.color.theme_fg));
            }
            SpeedTestBinding speedTestBinding = this.binding;
            speedTestBinding.sectionTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
            SpeedTestBinding speedTestBinding2 = this.binding;
            speedTestBinding2.sectionTitle.setCompoundDrawablePadding((int) (8 * getResources().getDisplayMetrics().density));
            SpeedTestBinding speedTestBinding3 = this.binding;
            speedTestBinding3.sectionTitle.setOnClickListener(new SpeedTestClickListener(this, 0));
        }
        SpeedTestBinding speedTestBinding4 = this.binding;
        speedTestBinding4.btnStartTest.setOnClickListener(new SpeedTestClickListener(this, 1));
        SpeedTestBinding speedTestBinding5 = this.binding;
        speedTestBinding5.mapView.onCreate(savedInstanceState);
        SpeedTestBinding speedTestBinding6 = this.binding;
        speedTestBinding6.mapView.getMapAsync(this);
        restoreSavedResults();
        // Changes to the VPN state and to extraLive reach SpeedTestCallback instances 0 and 1 for
        // as long as the view lives.
        getViewModel().getVpnActive().observe(getViewLifecycleOwner(), new LiveDataObserver(new SpeedTestCallback(this, 0), 2));
        getViewModel().extraLive.observe(getViewLifecycleOwner(), new LiveDataObserver(new SpeedTestCallback(this, 1), 2));
        updateButtonState();
        CarouselBinding carouselBinding = this.binding.homeSocialCarousel;
        // The adapter must exist before updateRailCards runs, because that method does nothing
        // without it.
        this.railAdapter = new HomeCardAdapter(new SpeedTestCallback(this, 2));
        CarouselUtils.INSTANCE.setup((RecyclerView) carouselBinding.recyclerView, this.railAdapter);
        updateRailCards();
        // Starts two ObserveCoroutine tasks, with arguments 0 and 1, in the view lifecycle scope
        // without a dispatcher override; both end with the view.
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(getViewLifecycleOwner()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, c) -> ObserveCoroutine.run(this, 0, c));
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(getViewLifecycleOwner()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, c) -> ObserveCoroutine.run(this, 1, c));
    }

    /**
     * Loads the stored result into the fields and draws it. A stored speed that parses to zero or
     * less wipes the four stored values to empty strings, zeroes the fields and redraws. Empty
     * text parses as null, so after such a wipe later calls return early without drawing.
     * Otherwise a result is loaded only when download, upload and time all parse; latency defaults
     * to 0 and protocol to empty.
     */
    public final void restoreSavedResults() {
        MmkvManager mmkvManager = MmkvManager.INSTANCE;
        String strDecodeSettingsString = mmkvManager.decodeSettingsString("speed_test_download");
        Double savedDownload = strDecodeSettingsString != null ? StringsKt.toDoubleOrNull(strDecodeSettingsString) : null;
        String strDecodeSettingsString2 = mmkvManager.decodeSettingsString("speed_test_upload");
        Double savedUpload = strDecodeSettingsString2 != null ? StringsKt.toDoubleOrNull(strDecodeSettingsString2) : null;
        String strDecodeSettingsString3 = mmkvManager.decodeSettingsString("speed_test_latency");
        Long savedLatency = strDecodeSettingsString3 != null ? StringsKt.toLongOrNull(strDecodeSettingsString3) : null;
        String strDecodeSettingsString4 = mmkvManager.decodeSettingsString("speed_test_time");
        Long savedTime = strDecodeSettingsString4 != null ? StringsKt.toLongOrNull(strDecodeSettingsString4) : null;
        String strDecodeSettingsString5 = mmkvManager.decodeSettingsString("speed_test_protocol");
        String strDecodeSettingsString6 = mmkvManager.decodeSettingsString("speed_test_cf_code");
        String strDecodeSettingsString7 = mmkvManager.decodeSettingsString("speed_test_cf_city");
        // A stored non-positive speed is treated as invalid and the saved result is cleared.
        if ((savedDownload != null && savedDownload.doubleValue() <= 0.0d) || (savedUpload != null && savedUpload.doubleValue() <= 0.0d)) {
            mmkvManager.encodeSettings("speed_test_download", "");
            mmkvManager.encodeSettings("speed_test_upload", "");
            mmkvManager.encodeSettings("speed_test_latency", "");
            mmkvManager.encodeSettings("speed_test_time", "");
            this.downloadSpeed = 0.0d;
            this.uploadSpeed = 0.0d;
            this.latency = 0L;
            this.lastTestTime = 0L;
            if (this.binding != null) {
                renderResults();
                return;
            }
            return;
        }
        if (savedDownload == null || savedUpload == null || savedTime == null) {
            return;
        }
        this.downloadSpeed = savedDownload.doubleValue();
        this.uploadSpeed = savedUpload.doubleValue();
        this.latency = savedLatency != null ? savedLatency.longValue() : 0L;
        this.lastTestTime = savedTime.longValue();
        this.testProtocol = strDecodeSettingsString5 == null ? "" : strDecodeSettingsString5;
        // The CDN fields change only when the stored code is non-empty. The city falls back to the
        // looked-up city and country, as in access$restoreCdnLocation.
        if (strDecodeSettingsString6 != null && strDecodeSettingsString6.length() != 0) {
            this.cdnCode = strDecodeSettingsString6;
            DatacenterInfo datacenterInfo = Datacenters.lookup(strDecodeSettingsString6);
            this.cdnLocation = datacenterInfo.location;
            if (strDecodeSettingsString7 == null) {
                strDecodeSettingsString7 = LogHelper2.join(datacenterInfo.city, ", ", datacenterInfo.country);
            }
            this.cdnCity = strDecodeSettingsString7;
        }
        renderResults();
    }

    /** Probes the Cloudflare edge on the IO dispatcher, in the view lifecycle scope. */
    public final void loadCloudflareTrace() {
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(getViewLifecycleOwner()), Dispatchers.getIO(), CoroutineStart.DEFAULT, new CloudflareTraceProbe(this, null, 1));
    }

    /**
     * Fills the carousel with the speed rail from the cached cards response. It needs a context, a
     * binding and the adapter. When there is no cache or no rails, null is passed to mapRail
     * together with the theme and the 'speed' tag. The resulting list is submitted with the
     * recycler and its container.
     */
    public final void updateRailCards() {
        Context context = getContext();
        if (context != null && this.binding != null) {
            CarouselBinding views = this.binding.homeSocialCarousel;
            HomeCardAdapter adapter = this.railAdapter;
            if (adapter != null) {
                CardsResponse cardsResponseCached = CardsRepository.INSTANCE.cached();
                CarouselRailsDto rails;
                List<RailTile> speed;
                if (cardsResponseCached != null && (rails = cardsResponseCached.getRails()) != null) {
                    speed = rails.getSpeed();
                } else {
                    speed = null;
                }
                List list = CardMapper.INSTANCE.mapRail(speed, CardMapper.INSTANCE.theme(context), "speed");
                CarouselUtils.INSTANCE.submit((RecyclerView) views.recyclerView, (FrameLayout) views.container, adapter, list);
            }
        }
    }

    /**
     * Draws both speeds, using the placeholder numbers without decimals when a speed is zero or
     * less, so a download of 0.0 shows '254 Mbps'. With any positive speed, the status reads the
     * classification label plus ' - ' and testProtocol, in the connected color for good and the
     * switching color for medium; for instance, download 5 with upload 0 is good. With neither
     * speed positive, the status is the dash in the secondary color.
     */
    public final void renderResults() {
        SpeedTestBinding speedTestBinding = this.binding;
        TextView textView = speedTestBinding.tvDownloadSpeed;
        double d = this.downloadSpeed;
        textView.setText(d > 0.0d ? formatSpeed(d)
                : String.format(Locale.US, "%.0f Mbps", Arrays.copyOf(new Object[]{Double.valueOf(this.downloadPlaceholder)}, 1)));
        SpeedTestBinding speedTestBinding2 = this.binding;
        TextView textView2 = speedTestBinding2.tvUploadSpeed;
        double d2 = this.uploadSpeed;
        textView2.setText(d2 > 0.0d ? formatSpeed(d2)
                : String.format(Locale.US, "%.0f Mbps", Arrays.copyOf(new Object[]{Double.valueOf(this.uploadPlaceholder)}, 1)));
        // The speed texts above are set before this check, so they update even when the colors
        // below cannot be resolved.
        Context context = getContext();
        if (context == null) {
            return;
        }
        if (this.downloadSpeed > 0.0d || this.uploadSpeed > 0.0d) {
            Pair pair = classifySpeed(this.downloadSpeed, this.uploadSpeed).equals("good")
                    ? new Pair(Integer.valueOf(R.string.speed_good), Integer.valueOf(R.color.colorConnected))
                    : classifySpeed(this.downloadSpeed, this.uploadSpeed).equals("medium")
                            ? new Pair(Integer.valueOf(R.string.speed_medium), Integer.valueOf(R.color.colorSwitching))
                            : new Pair(Integer.valueOf(R.string.speed_none), Integer.valueOf(R.color.colorError));
            int iIntValue = ((Number) pair.getFirst()).intValue();
            int iIntValue2 = ((Number) pair.getSecond()).intValue();
            SpeedTestBinding speedTestBinding3 = this.binding;
            speedTestBinding3.tvResultStatus.setText(getString(iIntValue) + " - " + this.testProtocol);
            SpeedTestBinding speedTestBinding4 = this.binding;
            speedTestBinding4.tvResultStatus.setTextColor(context.getColor(iIntValue2));
        } else {
            SpeedTestBinding speedTestBinding5 = this.binding;
            speedTestBinding5.tvResultStatus.setText(this.dashText);
            SpeedTestBinding speedTestBinding6 = this.binding;
            speedTestBinding6.tvResultStatus.setTextColor(context.getColor(R.color.color_secondary));
        }
        SpeedTestBinding speedTestBinding7 = this.binding;
        // The status background is always reset to transparent, whichever branch ran.
        speedTestBinding7.tvResultStatus.setBackgroundColor(0);
    }

    /**
     * Cancels any running animation and launches a new SpeedTestTask in the view lifecycle scope,
     * so at most one progress job exists.
     */
    public final void startProgressJob() {
        Job jobHandle = this.progressJob;
        if (jobHandle != null) {
            jobHandle.cancel(null);
        }
        this.progressJob = BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(getViewLifecycleOwner()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, c) -> new SpeedTestTask(this).run(c));
    }

    /**
     * Cancels the animation and resets both arrow texts to the secondary color. The job is always
     * cancelled, but the color reset is skipped when the fragment is not added or has no binding.
     */
    public final void stopProgressJob() {
        Job jobHandle = this.progressJob;
        if (jobHandle != null) {
            jobHandle.cancel(null);
        }
        this.progressJob = null;
        if (!isAdded() || this.binding == null) {
            return;
        }
        int color = requireContext().getColor(R.color.color_secondary);
        SpeedTestBinding speedTestBinding = this.binding;
        TextView arrow1a = speedTestBinding.arrow1a;
        SpeedTestBinding speedTestBinding2 = this.binding;
        for (TextView arrow : (List<TextView>) CollectionsKt.listOf(new TextView[]{arrow1a, speedTestBinding2.arrow1b})) {
            arrow.setTextColor(color);
        }
    }

    /**
     * Fills the device and server rows, using the your_location string, '---' and 'VPN Server' for
     * missing values. The server IP is never shown: a known IP appears as asterisks and an unknown
     * one as '---'. The server row, the arrows and the route label are VISIBLE (0) only when the
     * VPN is active and both server coordinates are known; otherwise they are GONE (8).
     */
    public final void renderServerInfo() {
        SpeedTestBinding speedTestBinding = this.binding;
        TextView textView = speedTestBinding.tvDeviceLocation;
        String str = this.userLabel;
        if (str == null) {
            str = getString(R.string.your_location);
        }
        textView.setText(str);
        SpeedTestBinding speedTestBinding2 = this.binding;
        TextView textView2 = speedTestBinding2.tvDeviceIP;
        String str2 = this.deviceIp;
        if (str2 == null) {
            str2 = "---";
        }
        textView2.setText(str2);
        SpeedTestBinding speedTestBinding3 = this.binding;
        TextView textView3 = speedTestBinding3.tvServerLocation;
        String str3 = this.serverLocation;
        if (str3 == null) {
            str3 = "VPN Server";
        }
        textView3.setText(str3);
        SpeedTestBinding speedTestBinding4 = this.binding;
        speedTestBinding4.tvServerIP.setText(this.serverIp != null ? "*********" : "---");
        boolean vpnActive = Intrinsics.areEqual(getViewModel().getVpnActive().getValue(), Boolean.TRUE);
        boolean z = vpnActive && this.serverLatitude != null && this.serverLongitude != null;
        SpeedTestBinding speedTestBinding5 = this.binding;
        speedTestBinding5.layoutServerLocation.setVisibility(z ? 0 : 8);
        SpeedTestBinding speedTestBinding6 = this.binding;
        speedTestBinding6.layoutArrows1.setVisibility(z ? 0 : 8);
        SpeedTestBinding speedTestBinding7 = this.binding;
        speedTestBinding7.tvRouteMode.setVisibility(z ? 0 : 8);
        SpeedTestBinding speedTestBinding8 = this.binding;
        speedTestBinding8.tvRouteMode.setText(getString(R.string.speed_test_mode_vpn));
    }
}
