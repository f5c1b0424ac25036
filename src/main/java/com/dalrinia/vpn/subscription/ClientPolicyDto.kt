package com.dalrinia.vpn.subscription

import com.google.gson.JsonElement

/**
 * Client tuning values supplied by the backend. Every field is optional and nullable, so
 * missing values simply stay null. Toggles (`show*`) are kept as raw JSON elements so that
 * their exact representation is left to the consumer.
 */
data class ClientPolicyDto(
    // Cadences (seconds)
    val assignmentPollSec: Double? = null,
    val configRefetchSec: Double? = null,
    val locationsStaleSec: Double? = null,
    val locationsScreenPollSec: Double? = null,
    val assignmentFirstPollDelaySec: Double? = null,
    // Failover / resync ceilings
    val pendingAssignmentMaxAgeSec: Double? = null,
    val pendingAssignmentMaxFailures: Double? = null,
    val replacementAsksPerChain: Double? = null,
    val replacementWaitSec: Double? = null,
    val replacementChainForgetSec: Double? = null,
    // Relay success lifetime (hours)
    val relaySuccessTtlH: Double? = null,
    // Reconnect / retry budgets
    val reconnectsPerHourMax: Double? = null,
    val reconnectMaxAttempts: Double? = null,
    val quickRetriesMax: Double? = null,
    // Liveness / health gates
    val healthMovesPerSession: Double? = null,
    val healthMoveForgetSec: Double? = null,
    val firstByteTimeoutSec: Double? = null,
    val firstByteMinBytes: Double? = null,
    val trafficCheckSec: Double? = null,
    val deadLocationAfterSec: Double? = null,
    val livenessRebuildsMax: Double? = null,
    val cheapEndpointMissingStreak: Double? = null,
    val cheapEndpointMissingLatchSec: Double? = null,
    // Message visibility toggles
    val showVpnNotices: JsonElement? = null,
    val showLifecycleScreens: JsonElement? = null,
    val showUpdateNotices: JsonElement? = null,
    val showBackgroundReconnectFailed: JsonElement? = null,
    val showLimitSpeedNotice: JsonElement? = null,
)
