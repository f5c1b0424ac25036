/*
 * Gathers the statistics screen's data and hands it to StatisticsFragment. load first reads the
 * signed-in account's usage and limits from ApiService, and falls back to the view model and
 * StatsCache if that fails. It then fetches owner stats for each stored config subscription at the
 * same time through fetchConfigOwnerStats, adds them into running totals and builds one StatsEntry
 * per config. If that fails, it rebuilds the entries from the view model's owner cache instead.
 * Limits are written to StatsCache unless they are flagged as unreliable, and the results go to
 * the fragment on the main thread, with dataLoaded held true for the whole call.
 */
package app.core

import android.util.Log
import com.dalrinia.transport.dto.SubscriptionItem
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.handler.StatsCache
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.ConfigOwnerSubscriptionResponse
import com.dalrinia.vpn.subscription.DetailedStatusResponse
import com.dalrinia.vpn.subscription.SubscriptionManager
import com.dalrinia.vpn.subscription.SubscriptionState
import com.dalrinia.vpn.subscription.getSubscriptionByConfigToken
import com.dalrinia.vpn.subscription.getUsageStats
import com.dalrinia.vpn.ui.StatisticsFragment
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Loads usage, limit and per-config statistics for [StatisticsFragment] and hands them to the UI.
 */
internal class StatisticsLoader(private val fragment: StatisticsFragment) {

    /**
     * Runs on the caller's dispatcher and switches to Main only to touch the UI; the finally block
     * resets dataLoaded on every exit, including the early return and cancellation.
     */
    suspend fun load() {
        fragment.dataLoaded = true
        try {
            withContext(Dispatchers.Main) { fragment.showLoading() }
            var usageResponse = 0
            var response = 0
            var response2 = 0L
            var usageResponse2 = 0L
            var currentSub: String? = null
            var statusResponse = false
            var response3 = 0
            var usageResponse3 = 0
            // response3 through usageResponse4 sum the owners' total and today time and volume
            // across configs, response5 is the daily limit in MB, usageResponse5 says whether
            // limits apply, and currentSub2 records whether any config entry was built.
            var response4 = 0L
            var usageResponse4 = 0L
            var currentSub2 = false
            var statusResponse2: String? = null
            var response5: Int? = null
            // With no context the method returns after the loading indicator is shown, so neither
            // statistics nor an error are shown.
            val ctx = fragment.context ?: return
            val subManager = SubscriptionManager.getInstance(ctx)
            val authToken = subManager.getAuthToken()
            var usageResponse5 = false
            // Set when the limits gathered below must not be written to the limits cache
            var b = authToken == null
            // Set from inside the concurrent owner fetches once at least one of them succeeds.
            var response6 = false

            if (authToken != null) {
                try {
                    val usageStatsResponse = ApiService.getUsageStats(authToken)

                    // An unsuccessful answer leaves the usage values at their defaults and writes
                    // nothing to StatsCache, but the limits below are still read.
                    if (usageStatsResponse.success) {
                        fragment.viewModel.usageStats.postValue(usageStatsResponse)
                        val now = System.currentTimeMillis()
                        StatsCache.saveUsage(usageStatsResponse)
                        usageResponse = usageStatsResponse.totalTimeSeconds
                        response = usageStatsResponse.todayTimeSeconds
                        // Volumes come as strings, so text that is not a number counts as 0 bytes.
                        response2 = usageStatsResponse.totalVolumeBytes.toLongOrNull() ?: 0L
                        usageResponse2 = usageStatsResponse.todayVolumeBytes.toLongOrNull() ?: 0L
                        statusResponse2 = usageStatsResponse.lastUpdatedFormatted
                        statusResponse = true
                        // Null when there is no display email; otherwise the "@mail.example"
                        // suffix is removed.
                        currentSub = subManager.getDisplayEmail()?.replace("@mail.example", "")
                    }

                    // Prefers a status the view model already holds, then subscriptionStatusLive
                    // if it is a DetailedStatusResponse, and only then the network; a fetched
                    // status is posted back so the next load can reuse it.
                    val detailedResponse = fragment.viewModel.detailedStatusLive.value
                        ?: fragment.viewModel.subscriptionStatusLive.value as? DetailedStatusResponse
                    val detailedResponse2 = detailedResponse
                        ?: ApiService.getDetailedStatus(authToken)?.also { fragment.viewModel.detailedStatusLive.postValue(it) }

                    // Stays null when there is no status or it has no limits block, and null is
                    // then passed on to the cache and the UI.
                    response5 = detailedResponse2?.limits?.dailyDataMb

                    val currentSubState = subManager.subscriptionState.value
                    if (currentSubState is SubscriptionState.Active) {
                        // Active state: use API plan name; fall back to cached subscriptionName when API plan is null
                        val planDisplayName = detailedResponse2?.plan?.takeIf { it.isNotBlank() }
                            ?: detailedResponse2?.subscriptionDisplayName
                        // When the API gives neither a plan nor a display name, the name stored in
                        // the Active state is shown instead.
                        if (planDisplayName == null) {
                            currentSubState.subscriptionName?.let { name ->
                                StatisticsFragment.showName(name)
                            }
                        }
                        // Unlimited access always wins: the limit-exhausted cache is cleared and
                        // limits are reported as off. Otherwise the API value is used, with the
                        // state's own flag as a fallback.
                        val isFreeUnlimited = fragment.hasUnlimitedAccess()
                        usageResponse5 = if (isFreeUnlimited) {
                            MmkvManager.clearLimitExhaustedCache()
                            false
                        } else {
                            detailedResponse2?.hasLimits ?: currentSubState.hasLimits
                        }
                    } else {
                        val planDisplayName = detailedResponse2?.plan?.takeIf { it.isNotBlank() }
                            ?: detailedResponse2?.subscriptionDisplayName
                        val isFreeUnlimited = fragment.hasUnlimitedAccess()
                        if (isFreeUnlimited) {
                            MmkvManager.clearLimitExhaustedCache()
                            usageResponse5 = false
                        } else {
                            // Outside the Active state, an unknown hasLimits is treated as false
                            // for display, but b is set so that this guess is never cached.
                            val hasMobileDataLimit = detailedResponse2?.hasLimits
                            if (hasMobileDataLimit == null) {
                                b = true
                            }
                            usageResponse5 = detailedResponse2?.hasLimits ?: false
                        }
                    }
                } catch (e: CancellationException) {
                    // Rethrown so that cancellation does not take the fallback path below and
                    // reaches the outer handler, which ends the load quietly.
                    throw e
                } catch (e: Exception) {
                    Log.e("StatisticsFragment", "Failed to load FREE stats", e)
                    // Fallback order for usage: the view model's value first, then StatsCache; if
                    // neither exists, the usage values keep their defaults.
                    val cachedUsage = fragment.viewModel.usageStats.value ?: StatsCache.loadUsage()
                    if (cachedUsage != null) {
                        usageResponse = cachedUsage.totalTimeSeconds
                        response = cachedUsage.todayTimeSeconds
                        response2 = cachedUsage.totalVolumeBytes.toLongOrNull() ?: 0L
                        usageResponse2 = cachedUsage.todayVolumeBytes.toLongOrNull() ?: 0L
                        statusResponse2 = cachedUsage.lastUpdatedFormatted
                        statusResponse = true
                        currentSub = subManager.getDisplayEmail()?.replace("@mail.example", "")
                    }
                    val cachedStatus = fragment.viewModel.detailedStatusLive.value
                    if (cachedStatus != null) {
                        response5 = cachedStatus.limits?.dailyDataMb
                    }
                    // Cached limits only fill in a daily limit that is still missing, while their
                    // hasLimits replaces the current value unless the user has unlimited access.
                    val cachedLimits = StatsCache.loadLimits()
                    if (cachedLimits != null) {
                        if (response5 == null) {
                            response5 = cachedLimits.dailyLimitMb
                        }
                        if (!fragment.hasUnlimitedAccess()) {
                            usageResponse5 = cachedLimits.hasLimits
                        }
                    }
                    // Values rebuilt from caches must not be written back as fresh limits.
                    b = true
                }
            }

            val configSummaries = ArrayList<StatsEntry>()
            val all = MmkvManager.decodeSubscriptions()
            // Only subscriptions whose URL yields a subscription id take part; the rest are
            // ignored for owner stats.
            val activeAsmoGroups = all.filter { StatisticsFragment.parseSubscriptionId(fragment, it.second.url) != null }

            if (activeAsmoGroups.isNotEmpty()) {
                try {
                    // coroutineScope waits for every fetch, and if one fetch throws, the others
                    // are cancelled and the error lands in the catch below.
                    val ownerResults: List<kotlin.Triple<String, SubscriptionItem, ConfigOwnerSubscriptionResponse>?> =
                        coroutineScope {
                            fragment.fetchConfigOwnerStats(this, activeAsmoGroups) { response6 = true }
                        }
                    // Configs with no id or no successful answer are skipped. For example, two
                    // owners with 100 and 250 total seconds give response3 = 350.
                    for ((guid, _, owner) in ownerResults.filterNotNull()) {
                        val typeName = owner.typeName ?: "Unknown"
                        val isFree = typeName.equals("free", ignoreCase = true)
                        response3 += owner.totalTimeSeconds
                        usageResponse3 += owner.todayTimeSeconds
                        response4 += owner.totalVolumeBytes.toLongOrNull() ?: 0L
                        usageResponse4 += owner.todayVolumeBytes.toLongOrNull() ?: 0L
                        // The label is the owner's email, else "User #" with the user id, else
                        // null.
                        val ownerLabel = owner.ownerEmail ?: owner.ownerUserId?.let { "User #$it" }
                        configSummaries.add(
                            StatsEntry(
                                guid, typeName, ownerLabel,
                                owner.totalTimeSeconds, owner.todayTimeSeconds,
                                owner.totalVolumeBytes.toLongOrNull() ?: 0L,
                                owner.todayVolumeBytes.toLongOrNull() ?: 0L,
                                isFree
                            )
                        )
                        currentSub2 = true
                    }
                    // Saves the whole owner cache, including entries left from earlier loads, not
                    // just this run's.
                    if (fragment.viewModel.configOwnerCache.isNotEmpty()) {
                        MmkvManager.encodeConfigOwnerCache(fragment.viewModel.configOwnerCache.toMap())
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.e("StatisticsFragment", "Error loading config stats", e)
                    // Fall back to the owner stats already cached by the fragment
                    for ((key, value) in fragment.viewModel.configOwnerCache) {
                        val typeName = value.typeName ?: "Unknown"
                        val isFree = typeName.equals("free", ignoreCase = true)
                        response3 += value.totalTimeSeconds
                        usageResponse3 += value.todayTimeSeconds
                        response4 += value.totalVolumeBytes.toLongOrNull() ?: 0L
                        usageResponse4 += value.todayVolumeBytes.toLongOrNull() ?: 0L
                        val ownerLabel = value.ownerEmail ?: value.ownerUserId?.let { "User #$it" }
                        configSummaries.add(
                            StatsEntry(
                                key, typeName, ownerLabel,
                                value.totalTimeSeconds, value.todayTimeSeconds,
                                value.totalVolumeBytes.toLongOrNull() ?: 0L,
                                value.todayVolumeBytes.toLongOrNull() ?: 0L,
                                isFree
                            )
                        )
                        currentSub2 = true
                    }
                }
            }

            // Written only when there is a token and no branch flagged the limits as unreliable.
            if (!b) {
                StatsCache.saveLimits(StatsCache.Limits(usageResponse5, response5))
            }

            // The totals, per-config entries, last-updated text and limits all go to the fragment
            // in one call on the main thread.
            withContext(Dispatchers.Main) {
                fragment.showStatistics(
                    currentSub2, response6, configSummaries,
                    response3, usageResponse3, response4, usageResponse4,
                    statusResponse2, usageResponse5, response5
                )
            }

        } catch (e: CancellationException) {
            // Cancellation ends the load without showing an error
        } catch (e: Exception) {
            // Any other failure, including ones outside the inner try blocks, shows the load error
            // instead of statistics.
            Log.e("StatisticsFragment", "Failed to load statistics", e)
            withContext(Dispatchers.Main) { fragment.showLoadError() }
        } finally {
            // Cleared here so that a new load can start after success, failure or cancellation
            // alike.
            fragment.dataLoaded = false
        }
    }
}

/**
 * Asks for the owner of every config subscription at once on [scope]. Each answer with success is
 * put into the view model's owner cache and reported through [onFetched]; a config without an id
 * or answer gives null.
 */
private suspend fun StatisticsFragment.fetchConfigOwnerStats(
    scope: CoroutineScope, groups: List<Pair<String, SubscriptionItem>>, onFetched: () -> Unit,
): List<kotlin.Triple<String, SubscriptionItem, ConfigOwnerSubscriptionResponse>?> = groups.map { (guid, item) ->
    scope.async {
        // A URL that yields no id gives null for this config.
        val id = StatisticsFragment.parseSubscriptionId(this@fetchConfigOwnerStats, item.url) ?: return@async null
        // A missing answer or one with success false also gives null.
        val owner = ApiService.getSubscriptionByConfigToken(id)?.takeIf { it.success } ?: return@async null
        // Locked because the fetches can run in parallel on a dispatcher with several threads and
        // write the same map.
        synchronized(viewModel.configOwnerCache) { viewModel.configOwnerCache[guid] = owner }
        // Called once per successful fetch, so it can run several times and from different
        // coroutines.
        onFetched()
        kotlin.Triple(guid, item, owner)
    }
}.awaitAll()
