/*
 * Builds the home screen: a connect button, a snapping horizontal carousel of server groups, two
 * card rails, a traffic-limit banner and a promo card. Data reaches the view through LiveData
 * observers and coroutines bound to viewLifecycleOwner. rebuildConfigList reads viewModel.servers
 * and MMKV-stored subscriptions, groups servers by subscription, works out each group's type,
 * title and traffic limit, then submits the groups to configAdapter and redraws the page dots. The
 * fields subscriptionStatus and refreshInFlight, the latter shared by every instance, let
 * getLimitInfo, rebuildConfigList and refreshSubscriptionStatus work from one status snapshot.
 * onCreateView sets binding and onViewCreated creates the adapters before onResume uses them;
 * onDestroyView cancels the jobs, clears static callbacks and drops the binding.
 */
package com.dalrinia.vpn.ui

import androidx.recyclerview.widget.PagerSnapHelper
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Observer
import android.annotation.SuppressLint
import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.doOnLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalrinia.transport.dto.EConfigType
import com.dalrinia.transport.dto.toBackendProtocol
import com.dalrinia.vpn.config.BundledConfigs
import com.dalrinia.vpn.config.DistributionConfig
import com.dalrinia.vpn.handler.AutoFailoverManager
import com.dalrinia.vpn.handler.CardsRepository
import com.dalrinia.vpn.handler.GiftCardsRepository
import com.dalrinia.vpn.handler.LimitController
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.handler.VpnLocationStore
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.DetailedStatusResponse
import com.dalrinia.vpn.subscription.SubFeatureInfo
import com.dalrinia.vpn.subscription.SubscriptionManager
import com.dalrinia.vpn.subscription.SubscriptionState
import com.dalrinia.vpn.ui.gift.GiftCardBottomSheet
import com.dalrinia.vpn.viewmodel.MainViewModel
import app.core.AuthTokenCoroutine
import app.core.AutoSetupState
import app.core.BootstrapTask
import app.core.CardClickHandler
import app.core.CardMapper
import app.core.CardScrollListener
import app.core.CarouselUtils
import app.core.ConnectActions
import app.core.FragmentHomeBinding
import app.core.GiftTiles
import app.core.GroupItem
import app.core.GroupType
import app.core.HomeCardModel
import app.core.HomeClickListener
import app.core.HomeFragmentAction
import app.core.HomeFragmentCallback
import app.core.HomeRefreshCoroutine
import app.core.HomeResultCallback
import app.core.LimitInfo
import app.core.LimitResetCoroutine
import app.core.LiveDataObserver
import app.core.LocationRefreshCoroutine
import app.core.PaidTrafficInfo
import app.core.HomeCardAdapter
import app.core.RailMerger
import app.core.ServerGroupAdapter
import app.core.ServerItem
import app.core.SharedCallback
import app.core.StatusRefreshCoroutine
import app.core.SubscriptionStateCoroutine
import app.core.TrialInfo
import app.core.UnlimitedQuota
import app.core.ViewUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean

class HomeFragment : Fragment() {

    /**
     * Shared with the host activity through activityViewModels, so the server list, connection
     * state and owner cache outlive this fragment's view.
     */
    val viewModel: MainViewModel by activityViewModels()
    /**
     * Non-null only between onCreateView and onDestroyView. Helpers that may run late return early
     * on null, while onResume and rebuildConfigList dereference it with !! and so must run only
     * while the view exists.
     */
    var binding: FragmentHomeBinding? = null
    /**
     * Assigned in onViewCreated. onResume and rebuildConfigList use it, so calling either before
     * onViewCreated throws UninitializedPropertyAccessException.
     */
    lateinit var configAdapter: ServerGroupAdapter
    /**
     * Both rail adapters are created in onViewCreated and set back to null in onDestroyView.
     * updateCarousels skips any rail whose adapter is null.
     */
    var linksRailAdapter: HomeCardAdapter? = null
    var alertsRailAdapter: HomeCardAdapter? = null

    val refreshIntervalMs = 300000L
    val shortDelayMs = 1500L
    val pollIntervalMs = 5000L
    val hoursPerDay = 24

    /**
     * The launchers are registered while fields initialise because the Activity Result API
     * requires registration before the fragment is started. Each one hands its result to
     * HomeResultCallback with its own index: 0, 1 or 2.
     */
    val qrScanLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission(), HomeResultCallback(this, 0)::onActivityResult)

    val filePickLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), HomeResultCallback(this, 1)::onActivityResult)

    val importFileLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), HomeResultCallback(this, 2)::onActivityResult)

    /**
     * Replaced by startAlertsJob, which cancels the old job first, and cancelled in onDestroyView.
     * At most one alerts refresh started that way runs at a time.
     */
    var alertsJob: Job? = null

    // Cached subscription status from API (has all feature details).
    var subscriptionStatus: DetailedStatusResponse? = null
    val connectHandler by lazy(HomeFragmentAction(this, 1))

    /**
     * Relaunched in onResume and cancelled in onPause and onDestroyView, so this refresh runs only
     * while the fragment is resumed.
     */
    var configsJob: Job? = null

    var pendingJob: Job? = null

    var snackRefreshedAt: Long = 0L

    /**
     * Stopped and cleared together by cancelIndicatorJobs, which tolerates nulls and can therefore
     * be called repeatedly.
     */
    @JvmField var speedJob: Job? = null
    @JvmField var pulseAnimator: ObjectAnimator? = null

    /** Authenticates with the token taken from a "/api/vpn/subscription/<token>" link. */
    fun authenticateBySubscriptionLink(link: String) {
        // Captures everything after the prefix up to the first "#" or whitespace. For example,
        // "…/api/vpn/subscription/abc123#Home" yields "abc123". A link without the prefix gives a
        // null token and nothing is sent.
        val token = Regex("/api/vpn/subscription/([^#\\s]+)").find(link)?.groupValues?.getOrNull(1)
        if (!token.isNullOrEmpty()) {
            SubscriptionManager.getInstance(requireContext())
                .authenticateByConfigToken(token, HomeFragmentCallback(this, 9)::invoke, SharedCallback(26))
        }
    }

    /** Returns the part of the URL path after "/subscription/", or null if there is none. */
    fun extractSubscriptionToken(url: String): String? {
        try {
            // URI throws on malformed input, and getPath returns null for opaque URIs, so !!
            // throws there. Both cases land in the catch and return null. substringAfter keeps
            // everything after the first match, so "/v1/subscription/abc/x" gives "abc/x".
            val path = URI(url).path!!
            if (path.contains("/subscription/")) {
                val token = path.substringAfter("/subscription/")
                if (!token.isBlank()) {
                    return token
                }
            }
        } catch (_: Exception) {
        }
        return null
    }

    /** First server of the subscription that has both an address and a port. */
    fun findServerForSubscription(subscriptionId: String): String? {
        // Walks the stored list in order, so the first matching profile wins. A profile missing
        // its server or port is skipped and does not end the search.
        for (guid in MmkvManager.decodeServerList()) {
            val profile = MmkvManager.decodeServerConfig(guid)
            if (profile == null || profile.subscriptionId != subscriptionId) {
                continue
            }
            if (!profile.server.isNullOrEmpty() && !profile.serverPort.isNullOrEmpty()) {
                return guid
            }
        }
        return null
    }

    /**
     * First server that isn't labelled "fast" from the same subscription as [guid];
     * for servers without a subscription only [guid] itself qualifies.
     */
    fun findServerInSameSubscription(guid: String): String? {
        val profile = MmkvManager.decodeServerConfig(guid) ?: return null
        val subscriptionId = profile.subscriptionId
        for (candidate in MmkvManager.decodeServerList()) {
            val other = MmkvManager.decodeServerConfig(candidate) ?: continue
            // If guid has a subscription, any server with the same id can match. If it has none,
            // only guid itself can ever be returned.
            if (!subscriptionId.isNullOrEmpty()) {
                if (other.subscriptionId != subscriptionId) continue
            } else if (candidate != guid) {
                continue
            }
            // The case-insensitive "fast" check also applies to guid itself. So a server without a
            // subscription whose remarks contain "Fast" yields null.
            if (other.remarks?.contains("fast", ignoreCase = true) == true) continue
            return candidate
        }
        return null
    }

    /** Applies [name] as remarks to every protected, non-bundled subscription. */
    fun renameProtectedSubscriptions(name: String) {
        for ((subId, item) in MmkvManager.decodeSubscriptions()) {
            // A blank name, or one equal to the current remarks, writes nothing. Only items that
            // actually change are encoded again.
            if (!item.isProtected || BundledConfigs.isBundledUri(item.url) || item.remarks == name || name.isBlank()) {
                continue
            }
            item.remarks = name
            MmkvManager.encodeSubscription(subId, item)
        }
    }

    /**
     * Selects the first server that isn't labelled "fast"; servers of protected
     * subscriptions are skipped when the view model asks for it.
     */
    fun selectFirstAvailableServer() {
        val serverList = MmkvManager.decodeServerList()
        // While the view model reports the limit as exhausted, servers of protected subscriptions
        // are passed over. If no server qualifies, the earlier selection stays in place.
        val skipProtected = viewModel.isLimitExhausted()
        for (guid in serverList) {
            val profile = MmkvManager.decodeServerConfig(guid) ?: continue
            if (profile.remarks?.contains("fast", ignoreCase = true) == true) continue
            if (skipProtected) {
                val sub = profile.subscriptionId?.let { MmkvManager.decodeSubscription(it) }
                if (sub != null && sub.isProtected) continue
            }
            MmkvManager.selectServer = guid
            break
        }
    }

    fun cancelIndicatorJobs() {
        speedJob?.cancel()
        speedJob = null
        pulseAnimator?.cancel()
        pulseAnimator = null
        binding?.tvWaitingForConfig?.visibility = View.GONE
    }

    /**
     * Refreshes the limit banner from getLimitInfo. A null result (unlimited, unprotected or
     * unknown) hides the banner.
     */
    fun updateLimitBanner() {
        val b = binding ?: return
        val ctx = context ?: return
        val limits = getLimitInfo()
        // Exhaustion is tested first, so a used-up limit gets the exhausted text and colour even
        // though its percentage also passes 80. For example, 85 percent shows the warning with
        // "85", and 79 percent hides the banner.
        when {
            limits != null && limits.isExhausted() -> {
                b.cardLimitBanner.visibility = View.VISIBLE
                b.tvLimitBannerText.text = getString(R.string.limit_reached_banner)
                b.cardLimitBanner.setCardBackgroundColor(
                    ctx.getColor(R.color.colorDisconnected)
                )
                b.btnUpgradeFromBanner.setOnClickListener(HomeClickListener(this, 6))
                b.cardLimitBanner.setOnClickListener(HomeClickListener(this, 7))
            }
            limits != null && limits.percentUsed() >= 80 -> {
                b.cardLimitBanner.visibility = View.VISIBLE
                b.tvLimitBannerText.text = getString(R.string.limit_warning_banner, limits.percentUsed())
                b.cardLimitBanner.setCardBackgroundColor(
                    ctx.getColor(R.color.colorSwitching)
                )
                b.btnUpgradeFromBanner.setOnClickListener(HomeClickListener(this, 8))
                b.cardLimitBanner.setOnClickListener(HomeClickListener(this, 9))
            }
            else -> b.cardLimitBanner.visibility = View.GONE
        }
    }

    /**
     * toInt truncates. At density 2.75, 8 dp gives 22 px, and 3 dp gives 8 px because 8.25 is cut
     * down.
     */
    fun dpToPx(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val b = FragmentHomeBinding.inflate(inflater, container, false)
        binding = b
        return b.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels the view-scoped jobs and resets the shared refreshInFlight flag. A status
        // refresh interrupted here therefore cannot block the next view from starting one.
        alertsJob?.cancel(); alertsJob = null
        configsJob?.cancel(); configsJob = null
        cancelIndicatorJobs()
        refreshInFlight.set(false)
        // AutoFailoverManager keeps these callbacks statically, and the onServerSwitched lambda
        // captures this fragment. Clearing them stops the manager from calling into a fragment
        // whose view is gone.
        AutoFailoverManager.onServerSwitched = null
        AutoFailoverManager.onConnectionStatusChanged = null
        // Each rail's adapter is detached from its RecyclerView while binding is still available.
        // After that, binding is dropped.
        binding?.let { (it.homeLinksCarousel.railRecycler as RecyclerView).adapter = null }
        linksRailAdapter = null
        binding?.let { (it.homeAlertsCarousel.railRecycler as RecyclerView).adapter = null }
        alertsRailAdapter = null
        binding = null
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            binding?.let {
                val scroll = it.homeContentScroll
                // post defers the scroll to the top until the view's queued work has run.
                scroll.post { scroll.fullScroll(View.FOCUS_UP) }
            }
            updateCarousels()
            updateLimitVisibility()
            // When the fragment is shown again, rails reload only if the repository still lacks
            // its first rails. onResume, by contrast, reloads them every time.
            if (CardsRepository.needsFirstRails()) loadHomeRails()
        }
    }

    override fun onPause() {
        super.onPause()
        // Pairs with onResume, which cancels any leftover job and relaunches configsJob.
        configsJob?.cancel()
        configsJob = null
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onResume() {
        super.onResume()
        binding?.layoutProgressBar?.visibility = View.GONE

        AutoSetupState.ensurePostVpnSetupStarted()

        updateCarousels()
        updateLimitVisibility()
        loadHomeRails()

        // binding!! holds here because onResume only runs while the view exists.
        val indicators = binding!!.layoutConnectIndicators
        (indicators.bypassIndicator as LinearLayout).visibility =
            if (BypassZonesActivity.isActive()) View.VISIBLE else View.GONE
        val labels = VpnLocationActivity.labels(requireContext())
        (binding!!.layoutConnectIndicators.tvLocationLabel as TextView).text = labels.locationLabel
        (binding!!.layoutConnectIndicators.tvIpLabel as TextView).text = labels.ipLabel

        viewLifecycleOwner.lifecycleScope.launch(
            block = LocationRefreshCoroutine(this, null) as suspend CoroutineScope.() -> Unit
        )
        // Refresh VPN location if stale
        if (VpnLocationStore.isStale()) {
            val authToken = SubscriptionManager.getInstance(requireContext()).getAuthToken()
            if (authToken != null) {
                viewLifecycleOwner.lifecycleScope.launch(
                    block = AuthTokenCoroutine(authToken, this, null, 16) as suspend CoroutineScope.() -> Unit
                )
            }
        }
        // The adapter is notified first. Then reloadServerList is called, and rebuildConfigList
        // regroups whatever viewModel.servers holds and submits fresh groups.
        configAdapter.notifyDataSetChanged()
        viewModel.reloadServerList()
        rebuildConfigList()
        refreshSubscriptionStatus()
        // Cancelling before relaunching keeps a single configsJob even if onResume runs twice
        // without an onPause between.
        configsJob?.cancel()
        configsJob = viewLifecycleOwner.lifecycleScope.launch(
            block = HomeRefreshCoroutine(this, null, 7) as suspend CoroutineScope.() -> Unit
        )
        if (viewModel.servers.isNotEmpty()) {
            // Clears the stored delay-test results for every listed server on each resume. The
            // step is skipped when the list is empty.
            MmkvManager.clearAllTestDelayResults(viewModel.servers.map { it.guid })
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val b = binding!!

        ViewUtil.applyGestureBlockPadding(viewLifecycleOwner, b.homeContentScroll)

        // First access here creates the lazy connectHandler.
        b.connectButton.setHandler(connectHandler as ConnectActions)
        b.connectButton.setOnStateChanged(HomeFragmentCallback(this, 0))

        (b.layoutConnectIndicators.bypassIndicator as LinearLayout).setOnClickListener(HomeClickListener(this, 0))
        (b.layoutConnectIndicators.locationIndicator as LinearLayout).setOnClickListener(HomeClickListener(this, 1))

        AutoSetupState.ensurePostVpnSetupStarted()
        updateLimitBanner()

        b.ivRefreshProfiles.setOnClickListener(HomeClickListener(this, 2))
        b.ivTcping.setOnClickListener(HomeClickListener(this, 3))

        // Manual config import is hidden when the distribution doesn't allow it.
        if (!DistributionConfig.canAddManualConfigs) {
            b.ivQrCode.visibility = View.GONE
            b.ivAddConfig.visibility = View.GONE
        } else {
            b.ivQrCode.setOnClickListener(HomeClickListener(this, 4))
            b.ivAddConfig.setOnClickListener(HomeClickListener(this, 5))
        }

        configAdapter = ServerGroupAdapter(
            HomeFragmentCallback(this, 10),
            HomeFragmentAction(this, 1),
            HomeFragmentCallback(this, 11),
            HomeFragmentAction(this, 2),
        )
        val rv = b.recyclerConfigs
        // A horizontal layout plus PagerSnapHelper turns the groups into pages. rebuildConfigList
        // adds one dot per page below them.
        rv.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        rv.adapter = configAdapter
        // Snap so each swipe lands on a single group card.
        PagerSnapHelper().attachToRecyclerView(rv)
        rv.addOnScrollListener(CardScrollListener(this, 1))

        // Each observer is bound to viewLifecycleOwner, so it stops with the view. The callback
        // index picks the handler for each LiveData.
        viewModel.serverListLive.observe(viewLifecycleOwner, LiveDataObserver(HomeFragmentCallback(this, 3), 0))
        viewModel.vpnActive.observe(viewLifecycleOwner, LiveDataObserver(HomeFragmentCallback(this, 4), 0))
        viewModel.connectionState.observe(viewLifecycleOwner, LiveDataObserver(HomeFragmentCallback(this, 5), 0))
        viewModel.showLimitSpeedNotice.observe(viewLifecycleOwner, LiveDataObserver(SharedCallback(25), 0))
        viewModel.serverStatusLive.observe(viewLifecycleOwner, LiveDataObserver(HomeFragmentCallback(this, 6), 0))
        viewModel.subscriptionStatusLive.observe(viewLifecycleOwner, LiveDataObserver(HomeFragmentCallback(this, 7), 0))
        viewModel.configOwnersLive.observe(viewLifecycleOwner, LiveDataObserver(HomeFragmentCallback(this, 8), 0))

        viewLifecycleOwner.lifecycleScope.launch(
            block = SubscriptionStateCoroutine(this, null) as suspend CoroutineScope.() -> Unit
        )
        viewLifecycleOwner.lifecycleScope.launch(
            block = LimitResetCoroutine(this, null) as suspend CoroutineScope.() -> Unit
        )

        // AutoFailoverManager callbacks
        AutoFailoverManager.onServerSwitched = { _, _ -> HomeFragmentAction(this, 0).invoke() }
        AutoFailoverManager.onConnectionStatusChanged = SharedCallback(24)

        // Links carousel
        val linksRail = b.homeLinksCarousel
        val linksAdapter = HomeCardAdapter(HomeFragmentCallback(this, 1))
        linksRailAdapter = linksAdapter
        // updateCarousels skips rails whose adapter is null. This first call fills only the links
        // rail, and the call after the alerts adapter is set fills both.
        CarouselUtils.setup(linksRail.railRecycler as RecyclerView, linksAdapter)
        updateCarousels()

        // Alerts carousel
        val configRail = b.homeAlertsCarousel
        val alertsAdapter = HomeCardAdapter(HomeFragmentCallback(this, 2))
        alertsRailAdapter = alertsAdapter
        CarouselUtils.setup(configRail.railRecycler as RecyclerView, alertsAdapter)
        updateCarousels()

        // Two more HomeRefreshCoroutine variants (4 and 5) start with the view and stop when its
        // lifecycle ends.
        viewLifecycleOwner.lifecycleScope.launch(
            block = HomeRefreshCoroutine(this, null, 4) as suspend CoroutineScope.() -> Unit
        )
        viewLifecycleOwner.lifecycleScope.launch(
            block = HomeRefreshCoroutine(this, null, 5) as suspend CoroutineScope.() -> Unit
        )

        b.cardPromoCodeMain.setOnClickListener(HomeClickListener(this, 10))

        updateLimitVisibility()
        loadHomeRails()

        // Refresh subscription status on open (updates protected limits display)
        refreshSubscriptionStatus()
    }

    /**
     * Each call launches two new coroutines without cancelling earlier ones. It runs from
     * onViewCreated, onResume and onHiddenChanged.
     */
    fun loadHomeRails() {
        viewLifecycleOwner.lifecycleScope.launch(
            block = HomeRefreshCoroutine(this, null, 1) as suspend CoroutineScope.() -> Unit
        )
        viewLifecycleOwner.lifecycleScope.launch(
            block = { BootstrapTask(5).run() }
        )
    }

    /**
     * Traffic limit of the selected server's protected subscription, or null when
     * the subscription is unlimited, not protected or no limit is known.
     */
    fun getLimitInfo(): PaidTrafficInfo? {
        // An unlimited subscription clears the cached exhaustion flag. A later call made before
        // any status loads therefore cannot report a stale exhausted limit.
        if (isUnlimitedSubscription()) {
            MmkvManager.clearLimitExhaustedCache()
            return null
        }
        // Any missing link returns null and leaves the banner hidden: no selected server, no
        // profile, no subscription id, or no stored subscription.
        val key = MmkvManager.selectServer ?: return null
        val profile = MmkvManager.decodeServerConfig(key) ?: return null
        val subId = profile.subscriptionId ?: return null
        val sub = MmkvManager.decodeSubscription(subId) ?: return null
        if (!sub.isProtected) return null

        subscriptionStatus?.let { s ->
            val limits = s.limits
            if (limits != null && limits.dailyDataMb > 0) {
                // MB are converted to bytes. A dailyDataMb of 1024 gives 1073741824 bytes, and a
                // usedTodayMb of 300 gives 314572800.
                val limitBytes = limits.dailyDataMb.toLong() * 1024L * 1024L
                val usedBytes = limits.usedTodayMb.toLong() * 1024L * 1024L
                val isExhausted = limits.usedTodayMb >= limits.dailyDataMb
                // When LimitController reports limiting, or usage has reached the limit, used is
                // raised to at least the limit. With 1024 MB allowed and 300 MB used while
                // limited, used becomes 1073741824 bytes.
                val effectiveUsed = if (LimitController.INSTANCE.isLimited() || isExhausted) {
                    maxOf(usedBytes, limitBytes)
                } else {
                    usedBytes
                }
                return PaidTrafficInfo(limitBytes, limits.resetsAt, effectiveUsed)
            }
            // Fallback: derive the limit from subFeatures
            val features = s.subFeatures
            // This path runs only when limits is missing or dailyDataMb is not positive. Only a
            // PaidTrafficInfo result is returned, and it also updates the cached exhaustion flag.
            // An UnlimitedQuota result falls through to null.
            if (features != null) {
                val trafficUsed = limits?.usedTodayMb?.toLong() ?: 0L
                val info = buildLimitInfo(features, trafficUsed * 1024L * 1024L, null)
                if (info is PaidTrafficInfo) {
                    if (info.isExhausted()) MmkvManager.encodeLimitExhausted(true) else MmkvManager.clearLimitExhaustedCache()
                    return info
                }
            }
        } ?: run {
            // No status loaded yet: fall back to the cached exhaustion flag.
            if (MmkvManager.isLimitExhaustedCached()) {
                // Limit and used are set to the same byte count, so usage equals the limit until a
                // real status arrives.
                return PaidTrafficInfo(512L * 1024L * 1024L, null, 512L * 1024L * 1024L)
            }
        }
        return null
    }

    /** True when the subscription state is active and reports no limits. */
    fun isUnlimitedSubscription(): Boolean {
        // Without an attached context, the answer is false, and the caller then goes on to check
        // for limits.
        val ctx = context ?: return false
        val state = SubscriptionManager.getInstance(ctx).subscriptionState.value
        if (state is SubscriptionState.Active && !state.hasLimits) return true
        return false
    }

    /**
     * Loads the cached subscription status, forces a refresh when it has expired
     * and starts a background status refresh unless one is already running.
     */
    fun refreshSubscriptionStatus() {
        // Load cached status only if not already loaded
        if (subscriptionStatus == null) {
            // The cache is read only while subscriptionStatus is null, which means once per
            // fragment instance unless the field is cleared. After that, the in-memory value is
            // kept.
            MmkvManager.decodeSubscriptionStatus()?.let { cached ->
                subscriptionStatus = cached
                viewModel.detailedStatusLive.value = cached
            }
            // Load config owner cache
            MmkvManager.decodeConfigOwnerCache()?.let { cached ->
                viewModel.configOwnerCache.putAll(cached)
            }
        }

        // Check if subscription expired locally
        val expiresAt = subscriptionStatus?.expiresAt
        if (expiresAt != null) {
            // expiresAt is parsed as UTC with milliseconds and a literal Z. Any string the pattern
            // cannot parse counts as not expired, so no forced refresh happens.
            val expired = try {
                val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                val expiry = sdf.parse(expiresAt)
                expiry != null && Date().after(expiry)
            } catch (_: Exception) {
                false
            }
            if (expired) {
                SubscriptionManager.getInstance(requireContext()).forceRefreshAll()
            }
        }

        // Guard: skip if already in-flight
        if (!refreshInFlight.compareAndSet(false, true)) return

        val authToken = SubscriptionManager.getInstance(requireContext()).getAuthToken()

        // Runs on Dispatchers.IO. authToken may be null and is passed on unchanged.
        viewLifecycleOwner.lifecycleScope.launch(
            Dispatchers.IO,
            block = StatusRefreshCoroutine(null, this, authToken) as suspend CoroutineScope.() -> Unit
        )
    }

    fun openGiftCard(card: HomeCardModel) {
        val giftCard = card.gift
        // A card carrying a gift opens the bottom sheet and returns. Every other card goes to
        // CardClickHandler.
        if (giftCard != null) {
            GiftCardBottomSheet.show(childFragmentManager, giftCard, null)
            return
        }

        CardClickHandler.open(requireActivity(), viewLifecycleOwner.lifecycleScope, card)
    }

    fun startAlertsJob() {
        alertsJob?.cancel()
        alertsJob = viewLifecycleOwner.lifecycleScope.launch(
            block = HomeRefreshCoroutine(this, null, 2) as suspend CoroutineScope.() -> Unit
        )
    }

    fun rebuildConfigList() {
        val cache = viewModel.servers
        val currentSelect = MmkvManager.selectServer
        val location = VpnLocationStore.currentLocation
        val supportedProtos = location?.supportedProtocols
        // The node's protocol allowlist; null/empty = node accepts all protocols.
        val nodeAllowed: Set<String>? =
            location?.protocols?.takeIf { it.isNotEmpty() }?.toSet()
        // When supportedProtocols is present, it alone decides: with {"reality": true},
        // "websocket" is refused. Without it, a null allowlist accepts everything. With an
        // allowlist of {"xray"}, both "reality" and "websocket" pass, but "trusttunnel" does not.
        fun isAllowedOnNode(backendProto: String): Boolean {
            if (supportedProtos != null) return supportedProtos[backendProto] == true   // capability map wins when present
            if (nodeAllowed == null) return true
            // reality and websocket are both served by xray
            val allowKey = if (backendProto == "reality" || backendProto == "websocket") "xray" else backendProto
            return allowKey in nodeAllowed
        }
        val customItems = ArrayList<ServerItem>()

        val subGroups = LinkedHashMap<String, MutableList<ServerItem>>()
        for (sp in cache) {
            val sid = sp.profile.subscriptionId
            val isFree = sid.isNullOrEmpty()
            val subItem = if (!isFree && sid != null) MmkvManager.decodeSubscription(sid) else null
            // A server counts as protected only when it has a subscription id and the stored
            // subscription says so. A missing subscription record gives false.
            val isProtected = !isFree && sid != null && subItem?.isProtected == true

            val profile = sp.profile
            // VLESS is split by its settings. Security "reality" gives reality, network "ws" gives
            // websocket, a blank public key gives websocket, and anything else gives reality.
            val protocol: String? = when (profile.configType) {
                EConfigType.TRUSTTUNNEL -> "trusttunnel"
                EConfigType.VLESS -> when {
                    profile.security.equals("reality", ignoreCase = true) -> "reality"
                    profile.network.equals("ws", ignoreCase = true) -> "websocket"
                    profile.publicKey.isNullOrBlank() -> "websocket"
                    else -> "reality"
                }
                else -> profile.configType.toBackendProtocol()
            }
            // Servers without a subscription are always allowed. So are servers whose protocol
            // maps to null.
            val protocolAllowed = if (!isFree && protocol != null) isAllowedOnNode(protocol) else true

            val testDelay = MmkvManager.decodeServerAffiliationInfo(sp.guid)?.testDelayString
            val switchBarred = VpnLocationStore.isNodeSwitchBarred(sp.guid)

            val item = ServerItem(
                sp.guid,
                sp.profile,
                sp.guid == currentSelect,
                isProtected,
                testDelay,
                protocolAllowed,
                switchBarred,
            )
            // LinkedHashMap keeps the subscriptions in the order their first server appears.
            // Servers without an id collect into customItems.
            if (!isFree && sid != null) {
                subGroups.getOrPut(sid) { ArrayList() }.add(item)
            } else {
                customItems.add(item)
            }
        }

        val groups = ArrayList<GroupItem>()

        // True when at least one listed subscription is not protected.
        val hasAnySubscription = subGroups.keys.any { subId ->
            val sub = MmkvManager.decodeSubscription(subId)
            sub == null || !sub.isProtected
        }

        // Third-party group, only when there are configs without a subscription.
        if (customItems.isNotEmpty()) {
            // The "local" group always comes first in the submitted list. It is marked unlimited
            // and cannot be deleted.
            groups.add(
                GroupItem(
                    "local",
                    getString(R.string.group_third_party),
                    getString(R.string.custom_configs),
                    false,
                    customItems,
                    emptyList(),
                    GroupType.THIRD_PARTY,
                    UnlimitedQuota(),
                    false,
                    false,
                    false,
                    null,
                    false,
                    null,
                    false,
                )
            )
        }

        val hideFree = SubscriptionManager.getInstance(requireContext()).shouldHideFree()

        for ((subId, items) in subGroups) {
            val subInfo = MmkvManager.decodeSubscription(subId)
            // Subscriptions whose URL is bundled are left out of the carousel entirely.
            if (BundledConfigs.isBundledUri(subInfo?.url)) continue
            // Hide the free tile when the backend asks for it and the user is unlimited.
            if (hideFree && subInfo?.isProtected == true && isUnlimitedSubscription()) {
                val allSubs = MmkvManager.decodeSubscriptions()
                if (allSubs.any { !it.second.isProtected }) continue
            }
            // Blank remarks and "---" both collapse to the "---" placeholder, which the title
            // fallback below then ignores.
            val subName = subInfo?.remarks?.takeIf { !it.isBlank() && it != "---" } ?: "---"
            val subName2 = viewModel.configOwnerCache[subId]
            val isProtected = subInfo?.isProtected == true
            // A protected group becomes SUBSCRIPTION when the user is unlimited and FREE
            // otherwise. An unprotected group is FREE only when its owner info says "light"; every
            // other case is SUBSCRIPTION.
            val groupType: GroupType = if (isProtected) {
                if (isUnlimitedSubscription()) GroupType.SUBSCRIPTION else GroupType.FREE
            } else if (subName2 != null) {
                when (subName2.subscriptionType) {
                    "light" -> GroupType.FREE
                    "premium", "trial" -> GroupType.SUBSCRIPTION
                    else -> GroupType.SUBSCRIPTION
                }
            } else GroupType.SUBSCRIPTION

            // For protected groups, the title tries these in order: the status display name, the
            // active subscription name, the remarks, and finally the loading text. Owner-cached
            // groups use their display name or the loading text.
            val titleName = when {
                isProtected -> pickLocalizedName(subscriptionStatus?.typeDisplayName)
                    ?: (SubscriptionManager.getInstance(requireContext()).subscriptionState.value
                        as? SubscriptionState.Active)?.subscriptionName
                    ?: subName.takeIf { it != "---" }
                    ?: getString(R.string.loading_subscription)
                subName2 != null -> pickLocalizedName(subName2.typeDisplayName)
                    ?: getString(R.string.loading_subscription)
                else -> getString(R.string.loading_subscription)
            }
            val typeLabel = when (groupType) {
                GroupType.FREE -> getString(R.string.free_servers)
                GroupType.SUBSCRIPTION -> ""
                GroupType.THIRD_PARTY -> getString(R.string.custom_configs)
            }
            // Prefer detailed status (has limits), fallback to cached subscription
            val features = when {
                isProtected -> subscriptionStatus?.subFeatures ?: emptyList()
                subName2 != null -> subName2.subFeatures ?: emptyList()
                else -> emptyList()
            }
            // A todayVolumeBytes value that does not parse as a Long counts as 0.
            val rawBytes = if (subName2 != null) subName2.todayVolumeBytes.toLongOrNull() ?: 0L else 0L
            val done: LimitInfo = when {
                // A protected SUBSCRIPTION group is unlimited but still carries today's usage. A
                // FREE group with a positive daily MB limit gets a byte limit. Otherwise the limit
                // comes from its features through buildLimitInfo.
                isProtected -> {
                    val subLimits = subscriptionStatus?.limits
                    val todayBytes = viewModel.usageStats.value?.todayVolumeBytes?.toLongOrNull() ?: 0L
                    if (groupType == GroupType.SUBSCRIPTION) {
                        UnlimitedQuota(todayBytes)
                    } else if (subLimits != null && subLimits.dailyDataMb > 0) {
                        PaidTrafficInfo(
                            subLimits.dailyDataMb.toLong() * 1024L * 1024L,
                            subLimits.resetsAt,
                            todayBytes,
                        )
                    } else {
                        buildLimitInfo(features, todayBytes, subLimits?.resetsAt)
                    }
                }
                subName2 != null -> buildLimitInfo(features, rawBytes, null)
                else -> UnlimitedQuota()
            }

            // Trial countdown, only on protected configs serving the free tier.
            val trial: TrialInfo? = if (isProtected && groupType == GroupType.FREE) {
                val active = MmkvManager.isTrialActive()
                val endsAt = MmkvManager.getTrialEndsAt()
                val remaining = MmkvManager.getTrialDaysRemaining()
                // A trial is shown only when it is active, has an end time and has at least one
                // day left. Any other combination gives null.
                if (active && endsAt != null && remaining > 0) {
                    TrialInfo(endsAt, remaining)
                } else null
            } else null

            val isPrimary: Boolean
            val isDeletable: Boolean
            // Protected groups can never be deleted, and whether one is primary comes from the
            // detailed status. Owner info decides for owned groups. Other subscriptions are
            // deletable and not primary.
            if (isProtected) {
                isPrimary = subscriptionStatus?.subscription?.isPrimary ?: false
                isDeletable = false
            } else if (subName2 != null) {
                isPrimary = subName2.isPrimary
                isDeletable = subName2.isDeletable
            } else {
                isPrimary = false
                isDeletable = true
            }
            // A group is a free card only when it is FREE and every listed subscription is
            // protected.
            val isFreeCard = !hasAnySubscription && groupType == GroupType.FREE
            val expiresAt = if (isProtected) subscriptionStatus?.expiresAt else null
            // A plan counts as active when a status is loaded and its type is anything other than
            // "none".
            val hasActivePlan = isProtected && subscriptionStatus?.let { it.type != "none" } == true
            groups.add(
                GroupItem(
                    subId,
                    titleName,
                    typeLabel,
                    true,
                    items,
                    features,
                    groupType,
                    done,
                    isFreeCard,
                    isDeletable,
                    isPrimary,
                    trial,
                    hasAnySubscription,
                    expiresAt,
                    hasActivePlan,
                )
            )
        }

        configAdapter.differ.submitList(groups)

        // One dot per card, only when there is more than one card.
        val count = groups.size
        val db = binding!!
        db.layoutDots.removeAllViews()
        // Zero or one group hides the dots. Otherwise each 8 dp dot gets 4 dp margins on both
        // sides, and the first one starts selected.
        if (count <= 1) {
            db.layoutDots.visibility = View.GONE
        } else {
            db.layoutDots.visibility = View.VISIBLE
            val ctx = requireContext()
            for (i in 0 until count) {
                val dot = View(ctx)
                val params = LinearLayout.LayoutParams(dpToPx(8), dpToPx(8))
                params.marginStart = dpToPx(4)
                params.marginEnd = dpToPx(4)
                dot.layoutParams = params
                dot.setBackgroundResource(R.drawable.dot_indicator)
                dot.isSelected = i == 0
                binding!!.layoutDots.addView(dot)
            }
        }

        // The empty layout and the carousel are never visible at the same time. An empty list
        // shows only the empty layout.
        binding!!.layoutEmpty.visibility = if (groups.isEmpty()) View.VISIBLE else View.GONE
        binding!!.recyclerConfigs.visibility = if (groups.isNotEmpty()) View.VISIBLE else View.GONE
        AutoSetupState.ensurePostVpnSetupStarted()
    }

    /**
     * Refresh both carousels from the CardsRepository cache plus the gift tiles.
     */
    fun updateCarousels() {
        val ctx = context ?: return
        val b = binding ?: return
        val railLinks = b.homeLinksCarousel
        val railAlerts = b.homeAlertsCarousel
        // When the repository has no cache, both rails are mapped from null configs and hold only
        // what the gift tiles add.
        val cards = CardsRepository.cached()?.rails
        val cardTheme = CardMapper.theme(ctx)

        val quotaTiles = GiftCardsRepository.tileCards()

        val configs1 = CardMapper.mapRail(cards?.configs1, cardTheme, "configs_1")
        val configs2 = CardMapper.mapRail(cards?.configs2, cardTheme, "configs_2")
        val giftRailAlerts = GiftTiles(quotaTiles.map {
            // A tile's id falls back to its code, then to an empty string. Its card id is prefixed
            // with "gift:".
            val id = it.id ?: it.code ?: ""
            HomeCardModel(
                titleRes = R.string.gift_tile_default_title,
                subtitleRes = R.string.gift_tile_default_title,
                iconRes = R.drawable.ic_card_giftcard,
                tintRes = R.color.theme_fg,
                id = "gift:$id",
                gift = it,
            )
        })
        val alertsCards = RailMerger.merge(giftRailAlerts, configs1)
        // The alerts rail merges the gift tiles into configs_1. The links rail puts the gift tiles
        // in front of their merge with configs_2.
        val linksCards = giftRailAlerts + RailMerger.merge(giftRailAlerts, configs2)

        alertsRailAdapter?.let {
            CarouselUtils.submit(railAlerts.railRecycler as RecyclerView, railAlerts.railContainer as FrameLayout, it, alertsCards)
        }
        linksRailAdapter?.let {
            CarouselUtils.submit(railLinks.railRecycler as RecyclerView, railLinks.railContainer as FrameLayout, it, linksCards)
        }

        // Only when gift tiles exist is the alerts rail's laid-out size reported, in dp, together
        // with the tile count.
        if (quotaTiles.isNotEmpty()) {
            // Report the laid-out size of the alerts rail once it is available.
            val tileCount = quotaTiles.size
            val recycler = (binding ?: return).homeAlertsCarousel.railRecycler as RecyclerView
            recycler.doOnLayout { laidOut ->
                if (binding != null && laidOut.isShown && laidOut.width > 0 && laidOut.height > 0) {
                    val density = laidOut.resources.displayMetrics.density
                    // Pixels become dp by dividing by density and rounding. For example, 990 px at
                    // density 2.75 reports 360.
                    val widthDp = Math.round(laidOut.width / density)
                    val heightDp = Math.round(laidOut.height / density)
                    GiftCardsRepository.reportLayoutApplied(widthDp, heightDp, tileCount)
                }
            }
        }
    }

    /**
     * Shows the promo code card only when the cached subscription status has limits.
     */
    fun updateLimitVisibility() {
        // Reads the stored status rather than the subscriptionStatus field. A missing status, or
        // one without limits, hides the promo card.
        val status = MmkvManager.decodeSubscriptionStatus()
        val b = binding ?: return
        b.cardPromoCodeMain.visibility = if (status?.hasLimits == true) View.VISIBLE else View.GONE
    }

    companion object {
        @JvmField
        val refreshInFlight = AtomicBoolean(false)

        /** Picks the "en" entry (or the first value) of a localized map, or a non-blank string. */
        @JvmStatic
        fun pickLocalizedName(value: Any?): String? {
            // {"en": "Pro", "de": "Profi"} gives "Pro". A map without "en" gives its first value
            // if that value is a String. A blank string, or any other type, gives null.
            if (value is Map<*, *>) {
                (value["en"] as? String)?.let { return it }
                val first = value.values.firstOrNull()
                if (first is String) return first
            } else if (value is String) {
                return if (value.isBlank()) null else value
            }
            return null
        }

        /**
         * Finds the traffic feature (a VPN traffic feature first, then any traffic
         * feature) that carries a limit; device/connection/eSIM features are ignored.
         */
        @JvmStatic
        fun buildLimitInfo(features: List<SubFeatureInfo>, usedBytes: Long, resetsAt: String?): LimitInfo {
            // The first pass needs a limited feature that names both vpn and traffic, such as key
            // "vpn_traffic". The looser second pass runs only when that finds nothing.
            val feature = features.firstOrNull { f ->
                val key = f.key.lowercase(Locale.ROOT)
                val name = f.name.lowercase(Locale.ROOT)
                // A feature is limited when its limitType is not "unlimited" and its limitValue is
                // positive. A null limitValue counts as 0 and so never matches.
                val hasLimit = f.limitType != "unlimited" && (f.limitValue ?: 0) > 0
                val isDeviceFeature = key.contains("esim") || name.contains("esim") ||
                    key.contains("device") || name.contains("device") ||
                    key.contains("connection") || name.contains("connection")
                // Any key or name mentioning esim, device or connection is rejected in both
                // passes, even when it also mentions traffic.
                if (isDeviceFeature) return@firstOrNull false
                val isVpn = key.contains("vpn") || name.contains("vpn")
                val isTraffic = key.contains("traffic") || key.contains("data") || key.contains("volume") ||
                    key.contains("gb") || key.contains("mb") ||
                    name.contains("traffic") || name.contains("data") || name.contains("volume")
                hasLimit && isVpn && isTraffic
            } ?: features.firstOrNull { f ->
                val key = f.key.lowercase(Locale.ROOT)
                val name = f.name.lowercase(Locale.ROOT)
                val hasLimit = f.limitType != "unlimited" && (f.limitValue ?: 0) > 0
                val isDeviceFeature = key.contains("esim") || name.contains("esim") ||
                    key.contains("device") || name.contains("device") ||
                    key.contains("connection") || name.contains("connection")
                if (isDeviceFeature) return@firstOrNull false
                // The second pass accepts "traffic" in the key or name, or "data" as long as the
                // name does not mention esim. Unlike the first pass, it does not accept volume, gb
                // or mb.
                val isTraffic = key.contains("traffic") || name.contains("traffic") ||
                    (key.contains("data") && !name.contains("esim")) ||
                    (name.contains("data") && !name.contains("esim"))
                hasLimit && isTraffic
            }
            if (feature != null) {
                // limitValue is read as MB. For example, 5000 becomes 5242880000 bytes, and
                // resetsAt and usedBytes pass through unchanged.
                return PaidTrafficInfo((feature.limitValue ?: 0) * 1024L * 1024L, resetsAt, usedBytes)
            }
            // With no matching feature, the result is unlimited but still carries the usage passed
            // in.
            return UnlimitedQuota(usedBytes)
        }
    }
}
