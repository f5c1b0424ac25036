package app.core

import com.dalrinia.transport.dto.ProfileItem

/** One server row of a group card; [ping] is the last test delay text. */
data class ServerItem(
    val serverId: String,
    val profile: ProfileItem,
    val selected: Boolean,
    val isProtected: Boolean,
    val ping: String?,
    val isAvailable: Boolean,
    val isRestricted: Boolean,
)
