package app

/** A point on the connect tab's map: the user's own location or the VPN server's. */
data class LocationPoint(val lat: Double, val lon: Double, val country: String?, val city: String?)
