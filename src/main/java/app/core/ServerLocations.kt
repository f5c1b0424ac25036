package app.core

import com.dalrinia.vpn.handler.VpnLocationStore
import com.dalrinia.vpn.subscription.VpnLocation
import com.google.android.gms.maps.model.LatLng

/**
 * Map places for the fixed tunnel hosts, read from the cached VPN locations: DEFAULT is the
 * default group's location, ALTERNATE the first other one. Null while no such location is cached.
 */
object ServerLocations {
    class Place(val coordinates: LatLng, val city: String?)

    val DEFAULT: Place? get() = place(VpnLocationStore.locations.firstOrNull { it.group == VpnLocationStore.defaultGroup })
    val ALTERNATE: Place? get() = place(VpnLocationStore.locations.firstOrNull { it.group != VpnLocationStore.defaultGroup })

    private fun place(l: VpnLocation?): Place? {
        val lat = l?.latitude ?: return null
        val lon = l.longitude ?: return null
        return Place(LatLng(lat, lon), l.city)
    }
}
