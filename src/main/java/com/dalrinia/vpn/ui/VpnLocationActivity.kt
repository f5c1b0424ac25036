package com.dalrinia.vpn.ui

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.ActionHandler
import app.core.ClickDispatcher
import app.core.DeviceLocationAdapter
import app.core.HeaderItem
import app.core.ListItem
import app.core.LocationItem
import app.core.LocationWatchTask
import app.core.VpnLocationLabels
import app.core.VpnSuspendTask
import app.core.pollLocations
import com.dalrinia.vpn.handler.LocationSwitch
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.handler.VpnLocationStore
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.SubscriptionManager
import com.dalrinia.vpn.subscription.VpnLocation
import com.dalrinia.vpn.subscription.VpnLocationsResponse
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Picker of the VPN location: the cached list at once, then the server's list, reloaded on a timer. */
class VpnLocationActivity : BaseActivity() {
    class Views(val root: View) {
        val btnBack: ImageButton = root.findViewById(R.id.btnBack)
        val etSearch: EditText = root.findViewById(R.id.etSearch)
        val progressBar: ProgressBar = root.findViewById(R.id.progressBar)
        val rvLocations: RecyclerView = root.findViewById(R.id.rvLocations)
    }

    lateinit var binding: Views
    // Rows tap through ActionHandler kind 15 (onLocationSelected).
    val adapter = DeviceLocationAdapter(ActionHandler(1, this, VpnLocationActivity::class.java, "onLocationSelected",
        "onLocationSelected(Lcom/dalrinia/vpn/subscription/VpnLocation;)V", 0, 15), 0.toByte())
    var response: VpnLocationsResponse? = null
    var locations: List<VpnLocation> = emptyList()
    var searchQuery: String = ""
    var deviceOffline = false
    @JvmField var pendingSelection = false
    @JvmField var selectedLocationId: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = Views(layoutInflater.inflate(R.layout.activity_vpn_location, null, false))
        setContentView(binding.root)
        binding.btnBack.setOnClickListener(ClickDispatcher(this, 27))
        binding.rvLocations.layoutManager = LinearLayoutManager(this)
        binding.rvLocations.adapter = adapter
        binding.etSearch.doAfterTextChanged { searchQuery = it?.toString().orEmpty(); refreshList() }
        cachedLocations()?.let { showLocations(it) }
        // State and refusal watchers while started, the offline poll, and the periodic reload.
        lifecycleScope.launch { LocationWatchTask(2, this@VpnLocationActivity).run() }
        lifecycleScope.launch { LocationWatchTask(4, this@VpnLocationActivity).run() }
        lifecycleScope.launch { pollLocations(this@VpnLocationActivity) }
    }

    fun showLocations(resp: VpnLocationsResponse) {
        response = resp
        locations = resp.locations
        if (!pendingSelection) selectedLocationId = resp.selectedLocationId
        binding.progressBar.isVisible = false
        refreshList()
    }

    fun refreshList() {
        adapter.items = buildItems(locations, searchQuery)
        adapter.notifyDataSetChanged()
    }

    /** Rows grouped under a continent header, filtered by city or country. */
    fun buildItems(all: List<VpnLocation>, query: String): List<ListItem> {
        val state = LocationSwitch.state.value
        val activeId = activeLocationId(state)
        val q = query.trim()
        val shown = all.filter { q.isEmpty() || it.city?.contains(q, true) == true || it.country?.contains(q, true) == true }
        val items = ArrayList<ListItem>()
        for ((continent, group) in shown.groupBy { it.continent.orEmpty() }) {
            if (continent.isNotBlank()) items.add(HeaderItem(continent))
            for (loc in group) {
                val active = loc.id != null && loc.id == activeId
                val reason = if (loc.isSelectable) null else loc.unselectableText?.takeIf { it.isNotBlank() } ?: getString(R.string.vpn_location_unavailable)
                items.add(LocationItem(loc, reason, active && !deviceOffline, state.isSwitching, active && (loc.isAssigned || selectedLocationId == null)))
            }
        }
        return items
    }

    /** The location being switched to, else the applied one, else the server's selection. */
    fun activeLocationId(state: LocationSwitch.State): Int? {
        if (state.isSwitching) locations.firstOrNull { it.group == state.group }?.let { return it.id }
        return VpnLocationStore.appliedLocation?.id ?: response?.selectedLocationId
    }

    fun isAlreadyApplied(loc: VpnLocation, state: LocationSwitch.State, activeId: Int?, selectedId: Int?): Boolean =
        !state.isSwitching && loc.id != null && loc.id == activeId && (selectedId == null || selectedId == loc.id)

    companion object {
        const val DEFAULT_VALUE = 0
        @JvmField val launchFlag = 0
        @JvmField val requestCode = 0

        data class Labels(val locationLabel: String, val ipLabel: String)

        @JvmStatic fun currentLabel(ctx: Context) = VpnLocationLabels.currentLocationLabel(ctx)

        @JvmStatic fun labels(ctx: Context): Labels = currentLabel(ctx).let { Labels(it.primary, it.secondary) }

        @JvmStatic fun cachedLocations(): VpnLocationsResponse? = try {
            MmkvManager.decodeSettingsString("vpn_locations_cache")?.let { Gson().fromJson(it, VpnLocationsResponse::class.java) }
        } catch (e: Exception) { null }

        /** Starts one load of the list (spinner on the first); false once the screen is gone. */
        @JvmStatic fun setScreenActive(activity: VpnLocationActivity, first: Boolean): Boolean {
            if (activity.isFinishing || activity.isDestroyed) return false
            if (first && activity.locations.isEmpty()) activity.binding.progressBar.isVisible = true
            val token = SubscriptionManager.getInstance(activity).getAuthToken()
            activity.lifecycleScope.launch(block = VpnSuspendTask(token, activity, null, 8) as suspend CoroutineScope.() -> Unit)
            return true
        }
    }
}
