package com.dalrinia.vpn.ui

import android.os.Bundle
import android.transition.TransitionManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.lifecycleScope
import app.core.ActionRunnable
import app.core.BypassCoroutine
import app.core.BypassZonesBinding
import app.core.ClickDispatcher2
import app.core.EditorActionHandler
import app.core.resetZones
import com.dalrinia.vpn.handler.BypassSites
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.BypassSettingsRequest
import com.dalrinia.vpn.subscription.BypassSettingsResponse
import com.dalrinia.vpn.subscription.BypassSite
import com.dalrinia.vpn.subscription.BypassZone
import com.dalrinia.vpn.subscription.SubscriptionManager
import com.dalrinia.vpn.subscription.saveBypassSettings
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Traffic that bypasses the VPN: whole zones (TLDs), known sites and the user's own domains. The
 * settings live in the MMKV caches the tunnel reads ("bypass_settings_cache", zones, sites) and on
 * the server.
 */
class BypassZonesActivity : BaseActivity() {
    lateinit var binding: BypassZonesBinding
    private lateinit var switchBypass: SwitchCompat
    private lateinit var zonesList: LinearLayout
    private lateinit var sitesList: LinearLayout
    private lateinit var etDomain: EditText
    @JvmField var enabled = false
    val bypassActive get() = enabled
    /** Selected zone ids. */
    @JvmField val zones = LinkedHashSet<String>()
    /** The user's domains, on and off, in display order. */
    @JvmField val domains = ArrayList<String>()
    val customDomains: MutableList<String> get() = domains
    val primaryOrder: List<String> get() = domains
    /** The user's domains switched off (null: none ever). */
    @JvmField var domainsOff: MutableSet<String>? = null
    var selectedDomains: MutableSet<String>? get() = domainsOff; set(v) { domainsOff = v }
    val secondaryOrder: Collection<String>? get() = domainsOff
    var selectedSiteIds: MutableSet<String>? = null
    var zonesOff: MutableSet<String>? get() = selectedSiteIds; set(v) { selectedSiteIds = v }
    var allZones: List<BypassZone> = emptyList()
    var allSites: List<BypassSite> = emptyList()
    var reloadScheduled = false
    private val lang = Locale.getDefault().language

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = BypassZonesBinding.inflate(layoutInflater)
        setContentView(binding.root)
        switchBypass = findViewById(R.id.switchBypass)
        zonesList = findViewById(R.id.zonesList)
        sitesList = findViewById(R.id.sitesList)
        etDomain = findViewById(R.id.etDomain)
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { finish() }
        etDomain.setOnEditorActionListener(EditorActionHandler(this, 1))
        loadCache()
        refreshUi()
        switchBypass.setOnCheckedChangeListener { _, on -> if (on != enabled) { enabled = on; applyBypassRules() } }
        lifecycleScope.launch { resetZones() }
    }

    /** Reads the cached settings and catalogues; off domains and server-only ones join the list as the save reply does. */
    fun loadCache() {
        val gson = Gson()
        val s = MmkvManager.decodeSettingsString("bypass_settings_cache")?.let { gson.fromJson(it, BypassSettingsResponse::class.java) } ?: BypassSettingsResponse()
        enabled = s.enabled
        zones.clear(); zones.addAll(s.zones)
        domains.clear(); domains.addAll((s.domainsOff.orEmpty() + s.domains).distinct())
        domainsOff = s.domainsOff?.toMutableSet()
        selectedSiteIds = s.sites?.toMutableSet()
        allZones = MmkvManager.decodeSettingsString("bypass_zones_cache")?.let { gson.fromJson<List<BypassZone>>(it, object : TypeToken<List<BypassZone>>() {}.type) }.orEmpty()
        allSites = MmkvManager.decodeSettingsString("bypass_sites_cache")?.let { gson.fromJson<List<BypassSite>>(it, object : TypeToken<List<BypassSite>>() {}.type) }.orEmpty()
    }

    fun refreshUi() {
        switchBypass.isChecked = enabled
        zonesList.removeAllViews()
        for (zone in allZones) zonesList.addView(CheckBox(this).apply {
            text = zone.label?.let { it[lang] ?: it["en"] } ?: zone.id
            isChecked = zone.id in zones
            setOnClickListener {
                if (!zones.add(zone.id)) zones.remove(zone.id)
                renderSites(true)
                if (bypassActive) applyBypassRules()
            }
        })
        renderSites(false)
        rebuildRows()
    }

    /** Sites are on when picked or covered by a selected zone. */
    fun renderSites(animate: Boolean) {
        if (animate && sitesList.isLaidOut) TransitionManager.beginDelayedTransition(sitesList)
        sitesList.removeAllViews()
        val tlds = BypassSites.INSTANCE.enabledTlds(allZones, zones)
        for (site in allSites) sitesList.addView(CheckBox(this).apply {
            text = BypassSites.INSTANCE.displayName(site, lang)
            isChecked = BypassSites.INSTANCE.isOn(site, selectedSiteIds.orEmpty(), tlds)
            setOnClickListener(ClickDispatcher2(this@BypassZonesActivity, 2, site))
        })
    }

    /** Reorders the domain rows in place, or rebuilds them when the set changed. */
    fun renderCustomDomains() = ActionRunnable(this, 5).run()

    fun rebuildRows() {
        val container = binding.zonesContainer
        container.removeAllViews()
        for (domain in BypassSites.INSTANCE.domainOrder(primaryOrder, secondaryOrder)) {
            container.addView(LinearLayout(this).apply {
                tag = domain
                addView(CheckBox(context).apply {
                    text = domain
                    isChecked = domainsOff?.contains(domain) != true
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    setOnCheckedChangeListener { _, on ->
                        val off = domainsOff ?: mutableSetOf<String>().also { domainsOff = it }
                        if (on) off.remove(domain) else off.add(domain)
                        renderCustomDomains()
                        if (bypassActive) applyBypassRules()
                    }
                })
                addView(ImageButton(context).apply {
                    setImageResource(android.R.drawable.ic_menu_delete)
                    setOnClickListener(ClickDispatcher2(this@BypassZonesActivity, 1, domain))
                })
            })
        }
    }

    /** Adds the typed domain (host part, lower case) when it is a valid name. */
    fun submitInput() {
        val domain = BypassSites.INSTANCE.normalizeInput(etDomain.text.toString())
        if (!BROWSER_LAUNCHER.matches(domain)) return Toast.makeText(this, R.string.bypass_domain_invalid, Toast.LENGTH_SHORT).show()
        etDomain.text.clear()
        if (domain in domains) return
        domains.add(domain)
        renderCustomDomains()
        if (bypassActive) applyBypassRules()
    }

    /** Caches the settings for the tunnel, then saves them; the reply is merged by BypassCoroutine kind 0. */
    fun applyBypassRules() {
        val off = domainsOff
        val s = BypassSettingsResponse(enabled, zones.toList(), domains.filter { off == null || it !in off },
            selectedSiteIds?.toList(), off?.let { o -> domains.filter { it in o } })
        MmkvManager.encodeSettings("bypass_settings_cache", Gson().toJson(s))
        val token = SubscriptionManager.getInstance(this).getAuthToken() ?: return
        val sent = domains.toList()
        lifecycleScope.launch {
            try {
                val resp = ApiService.saveBypassSettings(BypassSettingsRequest(s.enabled, s.zones, s.domains, s.sites, s.domainsOff), token)
                launch(block = BypassCoroutine(this@BypassZonesActivity, resp, sent, null, 0) as suspend CoroutineScope.() -> Unit)
            } catch (e: Exception) {
                Toast.makeText(this@BypassZonesActivity, e.message ?: getString(R.string.toast_failure), Toast.LENGTH_LONG).show()
            }
        }
    }

    companion object {
        /** A domain name as the tunnel accepts it (same rule as BypassSites). */
        @JvmField val BROWSER_LAUNCHER = Regex("^(?:[a-z0-9-]{1,63}\\.)+[a-z0-9-]{2,63}$")
        @JvmField val browserLauncher = BROWSER_LAUNCHER

        @JvmStatic fun isActive(): Boolean = try {
            MmkvManager.decodeSettingsString("bypass_settings_cache")?.let { Gson().fromJson(it, BypassSettingsResponse::class.java)?.enabled } == true
        } catch (e: Exception) { false }

        @JvmStatic fun isBypassActive(): Boolean = isActive()

        /** Fetches settings and catalogues into the caches, then redraws; a failure keeps the cached view. */
        @JvmStatic suspend fun refreshZones(activity: BypassZonesActivity) {
            val token = SubscriptionManager.getInstance(activity).getAuthToken()
            try {
                val gson = Gson()
                val settings = ApiService.getBypassSettings(token)
                val catalogue = ApiService.getBypassZones(token)
                MmkvManager.encodeSettings("bypass_settings_cache", gson.toJson(settings))
                MmkvManager.encodeSettings("bypass_zones_cache", gson.toJson(catalogue.zones))
                catalogue.sites?.let { MmkvManager.encodeSettings("bypass_sites_cache", gson.toJson(it)) }
            } catch (e: Exception) {
                return
            }
            if (activity.isFinishing || activity.isDestroyed) return
            activity.loadCache()
            activity.refreshUi()
        }
    }
}
