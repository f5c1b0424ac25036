package app.core

import com.dalrinia.vpn.subscription.VpnLocation

/** Rows of the location list in DeviceLocationAdapter's location mode. */
sealed class ListItem

class HeaderItem(@JvmField val text: String) : ListItem()

/** reason: why the location can't be picked (null when it can); showPin marks the active row. */
class LocationItem(
    @JvmField val location: VpnLocation,
    @JvmField val reason: String?,
    @JvmField val showPin: Boolean,
    @JvmField val highlighted: Boolean,
    @JvmField val showNote: Boolean,
) : ListItem()
