package app.core

import com.google.android.gms.maps.model.LatLng

/** Cloudflare datacenters (colo = IATA code) read from a cdn-cgi/trace body and shown by city and on the map. */
object Datacenters {
    @JvmField val FALLBACK = DatacenterInfo("", "Unknown", "", LatLng(0.0, 0.0))

    private val known: Map<String, DatacenterInfo> = listOf(
        "AMS" to Triple("Amsterdam", "NL", LatLng(52.31, 4.76)), "ARN" to Triple("Stockholm", "SE", LatLng(59.65, 17.92)),
        "ATL" to Triple("Atlanta", "US", LatLng(33.64, -84.43)), "BOM" to Triple("Mumbai", "IN", LatLng(19.09, 72.87)),
        "CDG" to Triple("Paris", "FR", LatLng(49.01, 2.55)), "DFW" to Triple("Dallas", "US", LatLng(32.90, -97.04)),
        "DME" to Triple("Moscow", "RU", LatLng(55.41, 37.90)), "DXB" to Triple("Dubai", "AE", LatLng(25.25, 55.36)),
        "EWR" to Triple("Newark", "US", LatLng(40.69, -74.17)), "FRA" to Triple("Frankfurt", "DE", LatLng(50.04, 8.56)),
        "HEL" to Triple("Helsinki", "FI", LatLng(60.32, 24.96)), "HKG" to Triple("Hong Kong", "HK", LatLng(22.31, 113.91)),
        "IAD" to Triple("Ashburn", "US", LatLng(38.95, -77.46)), "IST" to Triple("Istanbul", "TR", LatLng(41.26, 28.74)),
        "KBP" to Triple("Kyiv", "UA", LatLng(50.35, 30.89)), "LAX" to Triple("Los Angeles", "US", LatLng(33.94, -118.41)),
        "LED" to Triple("Saint Petersburg", "RU", LatLng(59.80, 30.26)), "LHR" to Triple("London", "GB", LatLng(51.47, -0.45)),
        "MAD" to Triple("Madrid", "ES", LatLng(40.47, -3.57)), "MIA" to Triple("Miami", "US", LatLng(25.79, -80.29)),
        "MXP" to Triple("Milan", "IT", LatLng(45.63, 8.72)), "NRT" to Triple("Tokyo", "JP", LatLng(35.77, 140.39)),
        "ORD" to Triple("Chicago", "US", LatLng(41.98, -87.90)), "OTP" to Triple("Bucharest", "RO", LatLng(44.57, 26.10)),
        "PRG" to Triple("Prague", "CZ", LatLng(50.10, 14.26)), "RIX" to Triple("Riga", "LV", LatLng(56.92, 23.97)),
        "SEA" to Triple("Seattle", "US", LatLng(47.45, -122.31)), "SIN" to Triple("Singapore", "SG", LatLng(1.36, 103.99)),
        "SJC" to Triple("San Jose", "US", LatLng(37.36, -121.93)), "SYD" to Triple("Sydney", "AU", LatLng(-33.94, 151.18)),
        "TLL" to Triple("Tallinn", "EE", LatLng(59.41, 24.83)), "VIE" to Triple("Vienna", "AT", LatLng(48.11, 16.57)),
        "WAW" to Triple("Warsaw", "PL", LatLng(52.17, 20.97)), "ZRH" to Triple("Zurich", "CH", LatLng(47.46, 8.55)),
        "ALA" to Triple("Almaty", "KZ", LatLng(43.35, 77.04)), "EVN" to Triple("Yerevan", "AM", LatLng(40.15, 44.40)),
        "TBS" to Triple("Tbilisi", "GE", LatLng(41.67, 44.95)), "TAS" to Triple("Tashkent", "UZ", LatLng(41.26, 69.28)),
    ).associate { (code, t) -> code to DatacenterInfo(code, t.first, t.second, t.third) }

    /** The `colo=` value of a trace body, upper-cased; null when the body has none. */
    @JvmStatic fun parseColo(trace: String): String? =
        trace.lineSequence().map { it.trim() }.firstOrNull { it.startsWith("colo=") }
            ?.substringAfter('=')?.trim()?.uppercase()?.takeIf { it.isNotEmpty() }

    /** A known code gives its city; an unknown one keeps the code as its city, placed where FALLBACK is. */
    @JvmStatic fun lookup(code: String): DatacenterInfo =
        known[code.uppercase()] ?: DatacenterInfo(code, code, "", FALLBACK.location)
}
