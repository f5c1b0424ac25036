package com.dalrinia.vpn.widget

/** Flag emoji for a two-letter country code ("DE" gives the German flag); anything else gives a globe. */
object CountryCodeFlag {
    fun flag(countryCode: String?): String {
        val cc = countryCode?.trim()?.uppercase()
        if (cc == null || cc.length != 2 || !cc.all { it in 'A'..'Z' }) return "\uD83C\uDF10"
        return cc.map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }.joinToString("")
    }
}
