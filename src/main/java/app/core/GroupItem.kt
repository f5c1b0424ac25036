package app.core

import com.dalrinia.vpn.subscription.SubFeatureInfo

/** One group card of the servers tab: a subscription's servers, or the hand-added configs. */
data class GroupItem(
    val id: String,
    val title: String,
    val description: String,
    val readOnly: Boolean,
    val servers: List<ServerItem>,
    val features: List<SubFeatureInfo>,
    val type: GroupType,
    val trafficInfo: LimitInfo,
    val isFreeCard: Boolean,
    val canDelete: Boolean,
    val isPrimary: Boolean,
    val trial: TrialInfo?,
    val hideUpgrade: Boolean,
    val validUntil: String?,
    val isActive: Boolean,
)
