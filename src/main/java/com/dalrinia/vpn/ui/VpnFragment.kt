/*
 * Runs the home VPN screen: it wires the connect button, a map of the user and server positions, a
 * subscription card, two carousels, account links and an in-app update download and install. The
 * view binding is created in onCreateView and nulled in onDestroyView, so most methods first check
 * it and return when the view is gone. userLocation and serverLocation are filled from view-model
 * data, the location store or lookups, and updateMapMarkers turns them into markers once
 * onMapReady has stored googleMap. While the screen is resumed or shown, refreshRunnable is posted
 * every 4000 ms, and the stored jobs are cancelled before being relaunched and when the view is
 * torn down. An update is fetched by downloadUpdate into an updates directory, and installUpdate
 * installs whatever updateFile holds, detouring through the unknown-sources settings screen when
 * needed.
 */
package com.dalrinia.vpn.ui

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.ActivityResultHandler
import app.AppRunnable
import app.BypassStateTask
import app.CardComparator
import app.CarouselAdapter
import app.CarouselItem
import app.FragmentFlagTask
import app.FragmentObserver
import app.FragmentVpnBinding
import app.HomeScreenHooks
import app.LocationPoint
import app.ScrollViewHelper
import app.core.StringTable
import app.TokenRefreshTask
import app.TokenTask
import app.ViewPostRunnable
import app.VpnFragmentAction
import app.core.VpnFragmentCallback
import app.core.VpnFragmentClickListener
import app.VpnFragmentLocationObserver
import app.VpnFragmentRunnable
import app.VpnFragmentSensorListener
import app.core.VpnFragmentTask
import app.core.AutoSetupState
import app.core.ConnectButton
import com.dalrinia.vpn.handler.Asmo360AnalyticsApi
import com.dalrinia.vpn.handler.CabinetLinksConfig
import com.dalrinia.vpn.handler.CardsRepository
import com.dalrinia.vpn.handler.ClientPolicy
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.handler.VpnLocationStore
import com.dalrinia.vpn.lifecycle.LifecycleCoordinator
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.IPInfoResponse
import com.dalrinia.vpn.subscription.CardsResponse
import com.dalrinia.vpn.subscription.CarouselTile
import com.dalrinia.vpn.subscription.SubscriptionManager
import com.dalrinia.vpn.subscription.SubscriptionState
import com.dalrinia.vpn.ui.home.BrandGlowView
import com.dalrinia.vpn.viewmodel.MainViewModel
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import java.io.File
import java.util.ArrayList
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class VpnFragment : Fragment(), OnMapReadyCallback {

    /**
     * Set in onCreateView and cleared last in onDestroyView; code that can run after teardown
     * reads binding and returns when it is null.
     */
    var _binding: FragmentVpnBinding? = null
    /**
     * Returns the same nullable reference, not a non-null accessor, so callers still need ?. or a
     * null check.
     */
    val binding get() = _binding

    /**
     * Activity-scoped, so it is shared with the host activity; connectionState holds strings such
     * as "connected", "connecting", "verifying" and "disconnected" that this class compares
     * directly.
     */
    val viewModel: MainViewModel by activityViewModels()
    /**
     * Created in onViewCreated and nulled in onDestroyView; updateUpsellCarousel does nothing
     * while it is null.
     */
    var upsellAdapter: CarouselAdapter? = null

    /**
     * Both are resolved at the end of onViewCreated; the listener is registered in onResume and
     * unregistered in onPause.
     */
    var sensorManager: SensorManager? = null
    var motionSensor: Sensor? = null
    val sensorListener = VpnFragmentSensorListener(this)

    /**
     * Obtained in onViewCreated, so it is null before then and is always used through ?. here.
     */
    var subscriptionManager: SubscriptionManager? = null
    var hasPendingOp = false
    var fallbackRetryCount = 0
    var vpnConnectStartTime = 0L

    /**
     * refreshRunnable is removed before every postDelayed in onResume and onHiddenChanged, so at
     * most one copy is pending; onPause, hiding and onDestroyView remove it.
     */
    val refreshIntervalMs = 4000L
    val handler = Handler(Looper.getMainLooper())
    val refreshRunnable = AppRunnable(this, 28)

    // Map state
    var googleMap: GoogleMap? = null
    /**
     * Inputs for updateMapMarkers; the marker and line fields below are its outputs and are
     * removed before each redraw.
     */
    var serverLocation: LocationPoint? = null
    var userLocation: LocationPoint? = null
    var userMarker: Marker? = null
    var serverMarker: Marker? = null
    var routeLine: Polyline? = null
    /**
     * Each job is cancelled before its replacement is launched so only the latest runs:
     * locationJob in refreshServerLocation, updateJob in startUpdateLoop and resumeJob in
     * onResume. onPause and onDestroyView cancel them as well.
     */
    var locationJob: Job? = null
    var updateJob: Job? = null
    /**
     * Read here only by reportDownloadResult, which reports the host part or null.
     */
    var downloadUrl: String? = null
    var updateFile: File? = null
    var isDownloading = false
    /**
     * Set when installUpdate sends the user to grant install permission; onResume clears it once
     * and retries the install.
     */
    var pendingInstallPermission = false
    var cabinetJob: Job? = null
    var resumeJob: Job? = null

    /**
     * Volatile because downloadUpdate writes it from a coroutine that may be on another thread,
     * and reportDownloadResult reads it; it stays "direct" until a system download is started.
     */
    @Volatile
    var updateSource = "direct"

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * fragment is started.
     */
    val activityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ActivityResultHandler(this, 4))

    /**
     * Created on first access; awaitVpnConnection and onViewCreated cast the same instance to
     * ConnectButton, so the button and the update flow share one handler.
     */
    val vpnHandlerLazy = lazy(VpnFragmentAction(this, 0))

    /**
     * Added to VpnLocationStore in onViewCreated and removed in onDestroyView.
     */
    val locationObserver = VpnFragmentLocationObserver(this)

    /**
     * Hands url to the system DownloadManager, stages the file in the app's private Downloads
     * directory and polls it every 500 ms. On success it copies the file to
     * updatesRoot/updates/update.apk and returns it; every failure path reports through
     * reportDownloadResult and returns null. Cancelling the calling coroutine removes the download
     * and rethrows.
     */
    suspend fun downloadUpdate(
        url: String,
        context: Context,
        updatesRoot: File,
        startTime: Long,
        onProgress: (Int) -> Unit,
    ): File? {
        // Returns null without any report when the service or the external files directory is
        // missing.
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager ?: return null
        val externalFilesDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: return null
        val fileName = "asmo-update.apk"
        // The staged name is fixed and is read back by name on success, so any leftover file from
        // an earlier run is deleted first.
        File(externalFilesDir, fileName).delete()
        // Set before enqueue so that the enqueue-failure report below also carries "system" as its
        // source.
        this.updateSource = "system"
        val downloadId = try {
            dm.enqueue(
                DownloadManager.Request(Uri.parse(url)).setDestinationInExternalFilesDir(
                    context,
                    Environment.DIRECTORY_DOWNLOADS,
                    fileName
                )
                    .setAllowedOverMetered(true)
                    .setAllowedOverRoaming(true)
                    .setNotificationVisibility(0)
                    .setTitle(context.getString(R.string.update_available))
            )
        } catch (e: Exception) {
            // No download id exists yet, so only the result is reported and nothing is removed.
            reportDownloadResult("failed", "enqueue: " + e.javaClass.simpleName, null, startTime)
            return null
        }

        // Starting at -1 makes the first poll count as movement, which starts the stall timer from
        // that poll.
        var lastBytes = -1L
        var lastProgressTime = SystemClock.elapsedRealtime()
        try {
            while (true) {
                // reportDownloadFailure also removes the download entry before reporting.
                val cursor = dm.query(DownloadManager.Query().setFilterById(downloadId)) ?: run {
                    reportDownloadFailure(startTime, dm, downloadId, "system: no query")
                    return null
                }
                var status = 0
                var bytesSoFar = 0L
                var totalBytes = 0L
                var reasonCode = 0
                // use closes the cursor even when returning from inside the block; the four values
                // are copied out to locals for the checks below.
                cursor.use {
                    // No row for this id means the entry no longer exists, so the download is
                    // treated as failed.
                    if (!it.moveToFirst()) {
                        reportDownloadFailure(startTime, dm, downloadId, "system: gone")
                        return null
                    }
                    status = it.getInt(it.getColumnIndexOrThrow("status"))
                    bytesSoFar = it.getLong(it.getColumnIndexOrThrow("bytes_so_far"))
                    totalBytes = it.getLong(it.getColumnIndexOrThrow("total_size"))
                    reasonCode = it.getInt(it.getColumnIndexOrThrow("reason"))
                }

                // Only 8 and 16 end the loop; any other status falls through to the progress and
                // stall checks.
                when (status) {
                    8 -> { // Successful.
                        val stagedInPrivateDownloads = File(externalFilesDir, fileName)
                        val updateDir = File(updatesRoot, "updates").apply { mkdirs() }
                        val finalFile = File(updateDir, "update.apk")
                        // overwrite replaces an update.apk left by an earlier download; the staged
                        // copy is deleted afterwards so only the final file remains.
                        stagedInPrivateDownloads.copyTo(finalFile, overwrite = true)
                        stagedInPrivateDownloads.delete()
                        runCatching { dm.remove(downloadId) }
                        return finalFile
                    }
                    16 -> { // Error.
                        reportDownloadFailure(startTime, dm, downloadId, "system: failed $reasonCode")
                        return null
                    }
                }

                // Progress is skipped while the total size is unknown (0 or below). The multiply
                // is done in Long before toInt, e.g. 3,000,000 of 12,000,000 bytes gives
                // 300,000,000 / 12,000,000 = 25.
                if (totalBytes > 0) {
                    onProgress.invoke((bytesSoFar * 100 / totalBytes).toInt())
                }

                // Give up when the byte count has not moved for a minute.
                val now = SystemClock.elapsedRealtime()
                // The timer only resets when the byte count changes, whatever the status. If bytes
                // stay at 5,000 from 10,000 ms onward, then at 70,500 ms the gap is 60,500 >
                // 60,000 and the download is failed as stalled.
                if (bytesSoFar == lastBytes) {
                    if (now - lastProgressTime > 60_000L) {
                        reportDownloadFailure(
                            startTime, dm, downloadId,
                            "system: stalled status $status reason $reasonCode"
                        )
                        return null
                    }
                } else {
                    lastBytes = bytesSoFar
                    lastProgressTime = now
                }
                // delay is cancellable, so cancelling the coroutine during the wait ends up in the
                // CancellationException branch below.
                delay(500L)
            }
        } catch (e: CancellationException) {
            runCatching { dm.remove(downloadId) }
            throw e
        } catch (e: Exception) {
            reportDownloadFailure(startTime, dm, downloadId, "system: " + e.javaClass.simpleName)
            return null
        }
    }

    /**
     * Returns at once when already connected. It only starts a connection when the state is
     * neither "connecting" nor "verifying", so an attempt already in progress is not started
     * twice. It then waits up to 45,000 ms; on timeout it only logs, and the caller carries on
     * downloading.
     */
    suspend fun awaitVpnConnection() {
        val state = viewModel.connectionState.value
        if (state == "connected") return
        if (state != "connecting" && state != "verifying") {
            (vpnHandlerLazy.value as ConnectButton).onConnectClick()
        }
        binding?.tvUpdateStatus?.text = getString(R.string.update_connecting_vpn)
        val timeoutMs = 45_000L
        // withTimeoutOrNull returns null when the time runs out before the task finishes.
        val connected = withTimeoutOrNull(timeoutMs, VpnFragmentTask(this, null, 1))
        if (connected == null) {
            Log.w("VpnFragment", "update: VPN not connected in 45000ms \u2014 downloading anyway")
        }
    }

    /**
     * Cancelling first keeps a single update loop. The job runs in the view lifecycle scope, so it
     * also ends when the view is destroyed.
     */
    fun startUpdateLoop() {
        updateJob?.cancel()
        updateJob = viewLifecycleOwner.lifecycleScope.launch(block = VpnFragmentTask(this, null, 7))
    }

    /**
     * Removal runs inside runCatching so a failed remove cannot stop the report.
     */
    fun reportDownloadFailure(startTime: Long, dm: DownloadManager, downloadId: Long, failure: String) {
        runCatching { dm.remove(downloadId) }
        reportDownloadResult("failed", failure, null, startTime)
    }

    /**
     * Sends one result event with the current updateSource. The elapsed ms is computed on the
     * elapsedRealtime clock, so startTime must come from that same clock. The host is null when
     * downloadUrl is unset or cannot be parsed; the failure paths here always pass null bytes.
     */
    fun reportDownloadResult(
        result: String,
        failure: String?,
        bytes: Long?,
        startTime: Long
    ) {
        val source = updateSource
        Asmo360AnalyticsApi.reportCritical(
            "update_download_result",
            reason = failure,
            detail = source,
            result = result,
            extra = mapOf(
                "bytes" to bytes,
                "ms" to (SystemClock.elapsedRealtime() - startTime),
                "host" to (downloadUrl?.let { url ->
                    runCatching { Uri.parse(url).host }
                        .getOrNull() as String?
                })
            )
        )
    }

    /**
     * Draws a filled circle with a white ring and wraps it as a marker icon. At density 3, size is
     * 48 px, the stroke is 6 px and the radius is 24; both circles use radius 18, so the stroke,
     * centred on that line, covers 15 to 21 px from the middle.
     */
    fun createMarkerIcon(color: Int): BitmapDescriptor {
        val density = resources.displayMetrics.density
        val size = (16 * density).toInt()
        val strokeWidth = 2 * density
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint().apply { isAntiAlias = true }
        val radius = size / 2f
        paint.style = Paint.Style.FILL
        paint.color = color
        canvas.drawCircle(radius, radius, radius - strokeWidth, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = strokeWidth
        paint.color = Color.WHITE
        canvas.drawCircle(radius, radius, radius - strokeWidth, paint)
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    /**
     * Sets the map title for the VPN state. When the VPN is active and no server point is known,
     * it builds one from locationLive; missing lat or lon become 0.0, so any non-null map yields a
     * point.
     */
    fun updateLocationText(vpnActive: Boolean) {
        val activeBinding = binding ?: return
        activeBinding.sectionServerLocation.visibility = View.GONE
        activeBinding.tvMapSectionTitle.text = if (vpnActive) {
            getString(R.string.your_location_to_server)
        } else {
            getString(R.string.your_location_title)
        }

        if (vpnActive) {
            if (serverLocation == null) {
                val detailedStatus = viewModel.locationLive.value as Map<*, *>?
                if (detailedStatus != null) {
                    serverLocation = LocationPoint(
                        lat = detailedStatus["lat"] as? Double ?: 0.0,
                        lon = detailedStatus["lon"] as? Double ?: 0.0,
                        country = detailedStatus["country"] as? String,
                        city = detailedStatus["city"] as? String,
                    )
                }
            }
            // With still no server point, the placeholder shows a loading text and a lookup
            // starts, which fills serverLocation and redraws later.
            if (serverLocation == null) {
                binding!!.tvMapPlaceholder.text = getString(R.string.loading_map)
                refreshServerLocation(force = false)
            } else {
                updateMapMarkers()
            }
        } else {
            // The server point is dropped on every inactive call, but markers are only redrawn
            // when there is no unprotected subscription and the state is exactly "disconnected";
            // in states such as "connecting" the old markers stay.
            serverLocation = null
            if (viewModel.hasUnprotectedSubscription.value != true &&
                viewModel.connectionState.value == "disconnected"
            ) {
                updateMapMarkers()
            }
        }
    }

    /** Shows the tunnel's exit point as the server location; a lookup without coordinates keeps the map as it is. */
    fun updateTunneledExitDisplay(connected: Boolean, info: IPInfoResponse?) {
        binding ?: return
        val lat = info?.lat
        val lon = info?.lon
        // Both coordinates and a connected state are required; otherwise serverLocation and the
        // map are left untouched.
        if (connected && lat != null && lon != null) {
            serverLocation = LocationPoint(lat = lat, lon = lon, country = info.country, city = info.city)
            updateMapMarkers()
        }
    }

    fun showTunneledExitInfoFailed(connected: Boolean) {
        val b = binding ?: return
        // The placeholder changes only while connected with no server point yet, so a failed
        // lookup does not hide a server that is already drawn.
        if (connected && serverLocation == null) b.tvMapPlaceholder.text = getString(R.string.vpn_location_unavailable)
    }

    /**
     * Needs both the binding and the map, so calls before onMapReady do nothing and onMapReady
     * calls again. Old markers and the line are removed first so repeated calls do not stack them.
     * The server marker and the route line are drawn only when the state is "connected" and a
     * server point exists.
     */
    fun updateMapMarkers() {
        binding ?: return
        val map = googleMap ?: return

        userMarker?.remove(); userMarker = null
        serverMarker?.remove(); serverMarker = null
        routeLine?.remove(); routeLine = null

        val u = userLocation
        val s = serverLocation
        val vpnActive = viewModel.connectionState.value == "connected"

        // The placeholder is hidden as soon as a map exists, even when there is nothing to draw.
        binding!!.mapPlaceholder.visibility = View.GONE

        // With neither point there is nothing to add and the bounds builder would be empty.
        if (u == null && s == null) return

        val builder = LatLngBounds.Builder()
        val userIcon = createMarkerIcon(requireContext().getColor(R.color.asmo_accent))
        val serverIcon = createMarkerIcon(requireContext().getColor(R.color.colorConnected))

        if (u != null) {
            val pos = LatLng(u.lat, u.lon)
            userMarker = map.addMarker(
                MarkerOptions().position(pos).title(getString(R.string.your_location))
                    .snippet(u.city ?: "").icon(userIcon).anchor(0.5f, 0.5f),
            )
            builder.include(pos)
        }

        val displayName: String
        if (vpnActive && s != null) {
            val cc = s.country
            val city = s.city
            // The marker title falls back to "Server" when the city is unknown; the country
            // becomes the snippet.
            displayName = city ?: "Server"
            val pos = LatLng(s.lat, s.lon)

            serverMarker = map.addMarker(
                MarkerOptions().position(pos).title(displayName).snippet(cc ?: "")
                    .icon(serverIcon).anchor(0.5f, 0.5f),
            )
            builder.include(pos)

            if (u != null) {
                val userPos = LatLng(u.lat, u.lon)
                routeLine = map.addPolyline(
                    PolylineOptions().add(userPos, pos).width(4f)
                        .color(requireContext().getColor(R.color.asmo_accent)),
                )
            }

            binding!!.tvServerLocationInfo.text = getString(
                R.string.server_location_format, city ?: "---", cc ?: "",
            )
        } else {
            // Outside the connected case the info line shows the user's city, else the country,
            // else "---".
            binding!!.tvServerLocationInfo.text = if (u != null) {
                val display = u.city ?: u.country ?: "---"
                getString(R.string.your_location) + ": " + display
            } else {
                getString(R.string.server_location_unknown)
            }
        }

        // Fits both points with 100 px padding only when both exist and the VPN is connected;
        // otherwise it zooms to level 6 on the user point, or on the server point when there is no
        // user. s!! cannot be null there because the early return covers both being null. When
        // only an unconnected server point exists, no point is included and build throws, so the
        // catch leaves the camera unmoved.
        try {
            val bounds = builder.build()
            if (u != null && s != null && vpnActive) {
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100))
            } else {
                val target = u ?: s!!
                map.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        LatLng(target.lat, target.lon),
                        6f,
                    ),
                )
            }
        } catch (_: Exception) {
        }
    }

    fun fetchCabinetData() {
        // Does nothing without a stored auth token; the token is passed into the launched task.
        val token = SubscriptionManager.getInstance(requireContext()).getAuthToken() ?: return
        viewLifecycleOwner.lifecycleScope.launch(
            block = TokenTask(this, token, null, 17),
        )
    }

    /**
     * Skipped while viewModel.stopped unless force is true; the task runs on the IO dispatcher in
     * the view lifecycle scope, so it must be called while the view exists.
     */
    fun refreshSubscription(force: Boolean) {
        if (!force && viewModel.stopped) return
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO, block = VpnFragmentTask(this, null, 2))
    }

    /**
     * A cached effective location with both coordinates is applied at once, reported to the view
     * model and drawn. A fresh lookup is then always launched on IO, replacing any earlier one;
     * force is passed to it.
     */
    fun refreshServerLocation(force: Boolean) {
        val vpnLoc = VpnLocationStore.effectiveLocation
        val cachedLat = vpnLoc?.latitude
        val cachedLon = vpnLoc?.longitude
        if (vpnLoc != null && cachedLat != null && cachedLon != null) {
            serverLocation = LocationPoint(
                lat = cachedLat,
                lon = cachedLon,
                country = vpnLoc.country,
                city = vpnLoc.city,
            )
            viewModel.reportLocation(cachedLat, cachedLon, vpnLoc.city, vpnLoc.country, null)
            if (binding != null) updateMapMarkers()
        }
        locationJob?.cancel()
        locationJob = viewLifecycleOwner.lifecycleScope.launch(
            Dispatchers.IO,
            block = FragmentFlagTask(this, force, null, 2),
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // attachToParent is false because the fragment manager attaches the returned root itself.
        _binding = FragmentVpnBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    /**
     * Observer, timer and jobs are stopped first so nothing touches the view during teardown. The
     * map view is destroyed and the pager adapters are cleared so they release their views.
     * _binding is nulled last because the lines before it still read it.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        VpnLocationStore.removeObserver(locationObserver)
        handler.removeCallbacks(refreshRunnable)
        cabinetJob?.cancel()
        cabinetJob = null
        locationJob?.cancel()
        locationJob = null
        updateJob?.cancel()
        updateJob = null
        binding!!.mapView.onDestroy()
        googleMap = null
        (binding!!.homeAlertsCarousel.pager as ViewPager2).adapter = null
        (binding!!.upsellCarousel.pager as ViewPager2).adapter = null
        upsellAdapter = null
        _binding = null
    }

    /**
     * Hidden fragments get no onPause or onResume, so the refresh timer is stopped and restarted
     * here. Showing again repeats onResume's choice between the brand glow and the scroll post,
     * and the cabinet links are refreshed.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            handler.removeCallbacks(refreshRunnable)
        } else {
            if (binding?.cardUpdateBanner?.visibility == View.VISIBLE) startBrandGlow()
            else binding?.scrollView?.let { scroll -> scroll.post(ViewPostRunnable(scroll, 1)) }
            (binding?.leopardHeroVpn?.heroDrawable as? android.graphics.drawable.Animatable)?.start()
            handler.removeCallbacks(refreshRunnable)
            handler.postDelayed(refreshRunnable, refreshIntervalMs)
            updateCabinetLinks()
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // MapView needs its lifecycle events forwarded by the host.
        binding?.mapView?.onLowMemory()
    }

    /**
     * Stores the map and locks rotation and tilt. A user point is seeded from extraLive only when
     * both lat and lon are Doubles. The subscription refresh is forced when no user point could be
     * seeded, which bypasses the stopped check, and a connected VPN also triggers a server lookup.
     */
    override fun onMapReady(map: GoogleMap) {
        googleMap = map
        map.uiSettings.apply {
            isZoomControlsEnabled = false
            isScrollGesturesEnabled = true
            isZoomGesturesEnabled = true
            isRotateGesturesEnabled = false
            isTiltGesturesEnabled = false
        }
        binding!!.mapPlaceholder.visibility = View.GONE
        val ul = viewModel.extraLive.value as Map<*, *>?
        if (ul != null) {
            val lat = ul["lat"] as? Double
            val lon = ul["lon"] as? Double
            if (lat != null && lon != null) {
                userLocation = LocationPoint(
                    lat = lat,
                    lon = lon,
                    country = ul["country"] as? String,
                    city = ul["city"] as? String,
                )
                if (binding != null) updateMapMarkers()
            }
        }
        refreshSubscription(userLocation == null)
        if (viewModel.connectionState.value == "connected") {
            refreshServerLocation(force = false)
        }
    }

    override fun onPause() {
        super.onPause()
        // Mirrors onResume: map pause, sensor listener, refresh timer and resume job.
        binding!!.mapView.onPause()
        sensorManager?.unregisterListener(sensorListener)
        handler.removeCallbacks(refreshRunnable)
        resumeJob?.cancel()
        resumeJob = null
    }

    override fun onResume() {
        super.onResume()
        binding!!.mapView.onResume()
        updateCabinetLinks()

        // Replaced on each resume so only one runs; onPause cancels it.
        resumeJob?.cancel()
        resumeJob = viewLifecycleOwner.lifecycleScope.launch(block = VpnFragmentTask(this, null, 5))

        if (binding!!.cardUpdateBanner.visibility == View.VISIBLE) {
            startBrandGlow()
        } else {
            binding!!.scrollView.post(VpnFragmentRunnable(this, 0))
        }
        (binding?.leopardHeroVpn?.heroDrawable as? android.graphics.drawable.Animatable)?.start()
        val context = requireContext()
        val scope = viewLifecycleOwner.lifecycleScope
        Asmo360AnalyticsApi.reportStageAsync(context, "connect_screen")
        binding?.layoutProgressBar?.visibility = View.INVISIBLE
        HomeScreenHooks.onShow()
        refreshBypassState()

        (activity as? AppCompatActivity)?.let { LifecycleCoordinator.onAppOpen(it) }

        // The flag is cleared first so the retry happens once. The install runs only if a file is
        // waiting and the permission is now granted, or the API level is below 26; otherwise
        // nothing happens until the user starts it again.
        if (pendingInstallPermission) {
            pendingInstallPermission = false
            val ctx = getContext()
            if (ctx != null && updateFile != null &&
                (Build.VERSION.SDK_INT < 26 || ctx.packageManager.canRequestPackageInstalls())
            ) {
                installUpdate()
            }
        }

        // Launched only while the update banner is hidden; onViewCreated launches the same task
        // when update notices are enabled.
        if (binding!!.cardUpdateBanner.visibility != View.VISIBLE) {
            scope.launch(block = VpnFragmentTask(this, null, 0))
        }
        refreshSubscription(false)

        updateUpsellCarousel()
        refreshHomeAlerts()
        // Sizes the home-alerts pager so about 78% of its width is one page. Skipped before
        // layout, while the width is 0. With width 1000 px and overlap 10 px: item 780, sliver
        // 220, trailing 210, so the inner RecyclerView gets 20 left and 420 right. A width of 40
        // gives trailing -1, which is raised to 10, so the right padding is 20.
        val upsellPager = binding!!.homeAlertsCarousel.pager as ViewPager2
        val w = upsellPager.width
        if (w > 0) {
            val res = upsellPager.resources
            val heroOverlap = TypedValue.applyDimension(
                1,
                4f,
                res.displayMetrics,
            ).toInt()
            val visibleWidthFraction = 0.78f
            val itemWidth = (w * visibleWidthFraction).toInt()
            val nextSliver = w - itemWidth
            val trailingPaddingPx = nextSliver - heroOverlap
            val minPad = heroOverlap
            val trailPad = if (trailingPaddingPx < minPad) minPad else trailingPaddingPx
            // Padding moves from the pager to its inner RecyclerView, and clipToPadding is off, so
            // neighbouring pages show inside that padding; values are set only when they differ to
            // avoid a relayout on every resume.
            if (upsellPager.paddingLeft != 0 || upsellPager.paddingRight != 0) {
                upsellPager.setPadding(0, 0, 0, 0)
            }
            val rv = upsellPager.getChildAt(0) as? RecyclerView
            if (rv != null) {
                val leadingPad = heroOverlap * 2
                if (rv.paddingLeft != leadingPad || rv.paddingRight != trailPad * 2) {
                    rv.setPadding(leadingPad, 0, trailPad * 2, 0)
                    rv.clipToPadding = false
                }
            }
        }

        handler.removeCallbacks(refreshRunnable)
        handler.postDelayed(refreshRunnable, refreshIntervalMs)

        // A random palette entry is picked on each resume, and cachedBitmap is cleared before
        // invalidate.
        val bgView = binding!!.brandGlow
        val palette = BrandGlowView.glowColors
        bgView.colorIndex = palette[Random.nextInt(palette.size)]
        bgView.cachedBitmap = null
        bgView.invalidate()
        updateConnectButtonAlpha(viewModel.connectionState.value == "connected")

        // Registers only when a sensor was found in onViewCreated, at UI rate.
        motionSensor?.let {
            sensorManager?.registerListener(sensorListener, it, SensorManager.SENSOR_DELAY_UI)
        }

        subscriptionManager?.loadSubscriptionStatus()
        // Connected with no server point yet, so a lookup is started.
        if (viewModel.connectionState.value == "connected" && serverLocation == null) {
            refreshServerLocation(false)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the map state into the same bundle that mapView.onCreate receives in
        // onViewCreated.
        binding?.mapView?.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        // Forwarded MapView lifecycle events; onPause and onResume are forwarded in their own
        // overrides.
        binding!!.mapView.onStart()
    }

    override fun onStop() {
        super.onStop()
        binding!!.mapView.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ScrollViewHelper.attach(viewLifecycleOwner, binding!!.scrollView)
        subscriptionManager = SubscriptionManager.getInstance(requireContext())

        // Compact hero on shorter displays.
        val density = resources.displayMetrics.density
        val heightPx = resources.displayMetrics.heightPixels
        val heightDp = heightPx / density
        val scale = (heightDp / 844f).coerceIn(0.72f, 1.0f)
        binding!!.leopardHeroVpn.setHeroHeightPx((240 * scale * density).toInt())
        // The connect button's top margin scales with screen height as well.
        (binding!!.connectButton.layoutParams as? ViewGroup.MarginLayoutParams)?.let { lp ->
            lp.topMargin = (16 * scale * density).toInt()
            binding!!.connectButton.layoutParams = lp
        }
        binding!!.connectButton.setOnUserToggleTap(VpnFragmentAction(this, 3))
        binding!!.leopardHeroVpn.setOnTap(VpnFragmentAction(this, 4))
        // The same lazy instance that awaitVpnConnection casts, so both drive one handler.
        binding!!.connectButton.setHandler(vpnHandlerLazy.value as ConnectButton)
        binding!!.connectButton.setOnStateChanged(VpnFragmentCallback(this, 0))
        AutoSetupState.ensurePostVpnSetupStarted()
        binding!!.btnGetPremium.setOnClickListener(VpnFragmentClickListener(this, 0))
        (binding!!.layoutConnectIndicators.bypassIndicator as LinearLayout)
            .setOnClickListener(VpnFragmentClickListener(this, 1))
        (binding!!.layoutConnectIndicators.locationIndicator as LinearLayout)
            .setOnClickListener(VpnFragmentClickListener(this, 2))
        binding!!.cardUpdateBanner.setOnClickListener(VpnFragmentClickListener(this, 3))
        binding!!.btnInstallUpdate.setOnClickListener(VpnFragmentClickListener(this, 4))
        binding!!.tvUpdateManual.text = getString(R.string.update_manual_site, StringTable.getWebsiteDomain())
        binding!!.tvUpdateManual.setOnClickListener(VpnFragmentClickListener(this, 5))

        // One offscreen page with clipping off lets adjacent cards render beyond the pager's
        // bounds; the adapter must exist before updateUpsellCarousel, which returns early without
        // it.
        val upsellVp = binding!!.upsellCarousel.pager as ViewPager2
        upsellAdapter = CarouselAdapter(VpnFragmentCallback(this, 1))
        upsellVp.adapter = upsellAdapter
        upsellVp.offscreenPageLimit = 1
        upsellVp.clipChildren = false
        upsellVp.clipToPadding = false
        updateUpsellCarousel()
        refreshHomeAlerts()

        if (ClientPolicy.INSTANCE.showUpdateNotices) {
            viewLifecycleOwner.lifecycleScope.launch(block = VpnFragmentTask(this, null, 0))
        }

        binding!!.layoutAsmoPromo.visibility = View.GONE

        val currentState = viewModel.connectionState.value
        val vpnActive = currentState == "connected"
        HomeScreenHooks.onShow()
        updateLocationText(vpnActive)

        renderSubscriptionState()

        // mapView.onCreate must run before getMapAsync; onMapReady is called back later, so the
        // markers drawn through updateLocationText above wait until then.
        binding!!.mapView.onCreate(savedInstanceState)
        binding!!.mapView.getMapAsync(this)

        // All observers are tied to viewLifecycleOwner, so they are removed with the view and
        // cannot touch a nulled binding.
        viewModel.connectionState.observe(viewLifecycleOwner, Observer(VpnFragmentCallback(this, 2)))
        viewModel.hasUnprotectedSubscription.observe(viewLifecycleOwner, Observer(VpnFragmentCallback(this, 3)))
        viewModel.usageStats.observe(viewLifecycleOwner, FragmentObserver(this, 1))
        viewModel.extraLive.observe(viewLifecycleOwner, Observer(VpnFragmentCallback(this, 4)))
        viewModel.showLimitSpeedNotice.observe(viewLifecycleOwner, Observer(VpnFragmentCallback(this, 5)))
        viewLifecycleOwner.lifecycleScope.launch(block = VpnFragmentTask(this, null, 8))
        refreshSubscription(false)
        viewLifecycleOwner.lifecycleScope.launch(block = VpnFragmentTask(this, null, 3))
        viewLifecycleOwner.lifecycleScope.launch(block = VpnFragmentTask(this, null, 4))
        (binding!!.cabinetLinks.cardCabinetSite as LinearLayout).setOnClickListener(VpnFragmentClickListener(this, 6))
        (binding!!.cabinetLinks.cardCabinetTelegram as LinearLayout).setOnClickListener(VpnFragmentClickListener(this, 7))
        updateCabinetLinks()
        VpnLocationStore.addObserver(locationObserver)
        sensorManager = requireContext().getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        // Asks for sensor type 9 first and falls back to type 1; motionSensor stays null when
        // neither exists, and onResume then skips registration.
        motionSensor = sensorManager?.getDefaultSensor(9) ?: sensorManager?.getDefaultSensor(1)
    }

    /**
     * Needs a waiting updateFile and an attached context. On API 26 and up without install
     * permission, it reports the case, sets pendingInstallPermission, opens this package's
     * unknown-sources settings and shows a toast; onResume retries afterwards. Otherwise it shares
     * the file through the FileProvider authority packageName + ".cache" with read permission and
     * asks the system to open it as an APK.
     */
    fun installUpdate() {
        val apkFile = updateFile ?: return
        val context = context ?: return
        if (Build.VERSION.SDK_INT >= 26 && !context.packageManager.canRequestPackageInstalls()) {
            Asmo360AnalyticsApi.reportCritical(
                "update_install_handoff",
                reason = null,
                result = "needs_unknown_sources",
            )
            pendingInstallPermission = true
            startActivity(
                Intent(
                    android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}"),
                ),
            )
            Toast.makeText(
                context,
                getString(R.string.update_allow_unknown_sources),
                Toast.LENGTH_LONG,
            ).show()
            return
        }
        try {
            val uri = FileProvider.getUriForFile(context, context.packageName + ".cache", apkFile)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            startActivity(intent)
            Asmo360AnalyticsApi.reportCritical(
                "update_install_handoff", reason = null, result = "started",
            )
        } catch (e: Exception) {
            Log.e("VpnFragment", "Install hand-off failed", e)
            Asmo360AnalyticsApi.reportCritical(
                "update_install_handoff",
                reason = e.javaClass.simpleName, result = "failed",
            )
            Toast.makeText(context, getString(R.string.update_failed), Toast.LENGTH_LONG).show()
        }
    }

    fun refreshHomeAlerts() {
        // Uses viewLifecycleOwner, which throws when there is no view, so this must only be called
        // between onCreateView and onDestroyView.
        viewLifecycleOwner.lifecycleScope.launch(
            block = VpnFragmentTask(this, null, 6),
        )
    }

    /** Redraws the home parts that follow the plan and update state: the upsell carousel and the alert cards. */
    fun refreshViews() {
        updateUpsellCarousel()
        refreshHomeAlerts()
    }

    /**
     * The bypass indicator and the location labels are filled at once. A stale location store
     * triggers a refresh task only when a token exists. The bypass state task always runs, and
     * cabinet data is fetched when any of the three bypass caches is missing.
     */
    fun refreshBypassState() {
        val binding = this.binding ?: return
        val indicators = binding.layoutConnectIndicators
        indicators.bypassIndicator.visibility =
            if (BypassZonesActivity.isBypassActive()) View.VISIBLE else View.GONE
        val entry = VpnLocationActivity.currentLabel(requireContext())
        indicators.tvLocationPrimary.text = entry.primary
        indicators.tvLocationSecondary.text = entry.secondary

        if (VpnLocationStore.isStale()) {
            val token = SubscriptionManager.getInstance(requireContext()).getAuthToken()
            if (token != null) {
                viewLifecycleOwner.lifecycleScope.launch(
                    block = TokenRefreshTask(token, this, null, 7),
                )
            }
        }

        viewLifecycleOwner.lifecycleScope.launch(
            block = BypassStateTask(this, null),
        )

        if (MmkvManager.decodeSettingsString(
                "bypass_settings_cache"
            ) == null || MmkvManager.decodeSettingsString(
                "bypass_zones_cache"
            ) == null || MmkvManager.decodeSettingsString("bypass_sites_cache") == null
        ) {
            fetchCabinetData()
        }
    }

    /**
     * Each card is shown only when its config flag is set; titles fall back to string resources
     * when the config returns null.
     */
    fun updateCabinetLinks() {
        val binding = this.binding ?: return
        val links = binding.cabinetLinks
        links.cardCabinetSite.visibility = if (CabinetLinksConfig.showWeb) View.VISIBLE else View.GONE
        links.cardCabinetTelegram.visibility = if (CabinetLinksConfig.showTelegram) View.VISIBLE else View.GONE
        links.tvCabinetSiteTitle.text = CabinetLinksConfig.webTitle() ?: getString(R.string.cabinet_link_site_title)
        links.tvCabinetTgTitle.text = CabinetLinksConfig.telegramTitle() ?: getString(R.string.cabinet_link_tg_title)
    }

    /**
     * Builds the upsell items from the cached cards' underButton list, sorted with
     * CardComparator(9); no cache or an empty list gives no items and hides the container. The
     * item text comes from title and body; both resource ids are the same placeholder.
     */
    fun updateUpsellCarousel() {
        val adapter = upsellAdapter ?: return
        val activeBinding = binding ?: return
        val card = activeBinding.upsellCarousel.container as LinearLayout
        val cardsResponse: CardsResponse? = CardsRepository.cached()
        val underButton = cardsResponse?.carousels?.underButton
        val items: List<CarouselItem> = if (underButton.isNullOrEmpty()) {
            emptyList()
        } else {
            val sorted = underButton.sortedWith(CardComparator(9))
            val items = ArrayList<CarouselItem>(sorted.size)
            for (sc in sorted) {
                // The CTA action picks the icon and tint; any other or missing action gets the
                // promotion pair.
                val isTelegram = sc.cta?.action == "telegram"
                val iconRes = if (isTelegram) R.drawable.ic_telegram_24dp else R.drawable.ic_promotion_24dp
                val tintRes = if (isTelegram) R.color.upsell_telegram_accent else R.color.home_alert_accent_push
                items.add(
                    CarouselItem(
                        titleRes = R.string.upsell_card_subtitle_placeholder,
                        subtitleRes = R.string.upsell_card_subtitle_placeholder,
                        iconRes = iconRes,
                        iconTintRes = tintRes,
                        id = "server_card_${sc.id}",
                        title = sc.title ?: "",
                        body = sc.body ?: "",
                        imageUrl = sc.imageUrl,
                        ctaLabel = sc.cta?.label,
                        ctaAction = sc.cta?.action,
                        ctaValue = sc.cta?.value,
                        tile = sc.tile?.let {
                            // A tile is kept only for an http or https image URL with an aspect
                            // ratio strictly between 0.3 and 5.0: 1.5 keeps it, while 0.3 or 6.0
                            // gives a null tile.
                            val url = it.imageUrl?.trim()
                            if (url != null && (url.startsWith("https://") || url.startsWith("http://"))) {
                                val ratio = it.aspectRatio?.let { r -> if (r > 0.3 && r < 5.0) r else null }?.toFloat()
                                ratio?.let { CarouselTile(url, it.toDouble()) }
                            } else null
                        },
                    ),
                )
            }
            items
        }
        // Submitted even when empty, so the adapter is cleared when there are no cards.
        adapter.submitItems(items)
        card.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
        val vp = binding?.let { it.upsellCarousel.pager as ViewPager2 }
        if (vp != null && items.isNotEmpty()) {
            val res = vp.resources
            val overlapPx = TypedValue.applyDimension(
                1,
                4f,
                res.displayMetrics,
            ).toInt()
            if (vp.paddingLeft != 0 || vp.paddingRight != 0) {
                vp.setPadding(0, 0, 0, 0)
            }
            val rv = vp.getChildAt(0) as? RecyclerView
            if (rv != null) {
                // This pager gets equal padding of twice the overlap on both sides, unlike the
                // home-alerts pager sized in onResume.
                val leadingPad = overlapPx * 2
                val trailPad = overlapPx * 2
                if (rv.paddingLeft != leadingPad || rv.paddingRight != trailPad) {
                    rv.setPadding(leadingPad, 0, trailPad, 0)
                    rv.clipToPadding = false
                }
            }
        }
    }

    fun startBrandGlow() {
        val binding = this.binding ?: return
        // Posted to the scroll view so it runs after pending layout; it does nothing once the view
        // is gone.
        binding.scrollView.post(VpnFragmentRunnable(this, 1))
    }

    /**
     * Fades the brandGlow view, not the button itself. Full alpha only when connected and not
     * limited, where limited means the limit is exhausted and there is no unprotected
     * subscription. The 450 ms animation is restarted only when the current alpha differs from the
     * target.
     */
    fun updateConnectButtonAlpha(connected: Boolean) {
        val binding = this.binding ?: return
        val button = binding.brandGlow
        val limited = viewModel.isLimitExhausted() && !MainViewModel.hasUnprotectedSubscription()
        val targetAlpha = if (connected && !limited) 1f else 0f
        if (button.alpha != targetAlpha) {
            button.animate().cancel()
            button.animate().alpha(targetAlpha).setDuration(450L).start()
        }
    }

    /**
     * Unknown hides the card and stops. Active shows the plan name or a free/premium fallback
     * chosen by hasLimits. The badge uses the error color when the limit is exhausted, otherwise
     * one color for limited plans and another for unlimited ones. The premium button shows only
     * for limited plans without a store subscription for the product id checked below.
     */
    fun renderSubscriptionState(state: SubscriptionState) {
        val binding = this.binding ?: return

        val card = binding.cardSubscription
        val subState = when (state) {
            is SubscriptionState.Unknown -> {
                card.visibility = View.GONE
                return
            }
            is SubscriptionState.Active -> state
        }

        val hasLimits = subState.hasLimits
        card.visibility = View.VISIBLE
        binding.tvSubPlanName.text = subState.subscriptionName ?: getString(
            if (hasLimits) R.string.sub_plan_free else R.string.sub_plan_premium
        )

        if (subState.isLimitExhausted) {
            val color = requireContext().getColor(R.color.colorError)
            binding.tvSubStatusBadge.text = getString(R.string.limit_reached_short)
            binding.tvSubStatusBadge.setTextColor(color)
            binding.viewSubStatusDot.backgroundTintList = ColorStateList.valueOf(color)
        } else {
            val color = requireContext().getColor(
                if (hasLimits) R.color.colorSwitching else R.color.colorConnected
            )
            binding.tvSubStatusBadge.text = getString(R.string.sub_status_active)
            binding.tvSubStatusBadge.setTextColor(color)
            binding.viewSubStatusDot.backgroundTintList = ColorStateList.valueOf(color)
        }

        subState.expiresAt?.let { expiresAt ->
            binding.dividerExpiry.visibility = View.VISIBLE
            binding.layoutSubExpiry.visibility = View.VISIBLE
            binding.tvSubExpiryLabel.text = "Expires"
            binding.tvSubExpiry.text = try {
                // The text after '.' and then any 'Z' is cut off before parsing. UTC is used only
                // when the original ended with 'Z'; otherwise the device time zone applies.
                val src = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US)
                if (expiresAt.trim().endsWith('Z')) src.timeZone = java.util.TimeZone.getTimeZone("UTC")
                val dst = java.text.SimpleDateFormat("dd MMM yyyy", java.util.Locale.getDefault())
                val withoutFraction = expiresAt.substringBefore('.')
                val str = withoutFraction.substringBefore('Z')
                dst.format(src.parse(str)!!)
            } catch (_: Exception) {
                // When parsing fails, only the part before 'T' is shown.
                expiresAt.substringBefore('T')
            }
        } ?: run {
            binding.dividerExpiry.visibility = View.GONE
            binding.layoutSubExpiry.visibility = View.GONE
        }

        val hasGooglePlaySub = subscriptionManager?.hasGooglePlaySubscription("asmo_vpn_premium") == true
        binding.getPremiumContainer.visibility = if (hasLimits && !hasGooglePlaySub) View.VISIBLE else View.GONE
    }

    /**
     * Reads the current state value, using Unknown when the manager or its value is missing; it
     * does nothing without a binding.
     */
    fun renderSubscriptionState() {
        if (_binding == null) return
        val state = subscriptionManager?.subscriptionState?.value
            ?: SubscriptionState.Unknown
        renderSubscriptionState(state)
    }
}
