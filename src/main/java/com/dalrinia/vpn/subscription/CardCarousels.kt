/*
 * Groups two optional ServerCard lists, which Gson reads from the JSON keys under_button and
 * above_map.
 */
package com.dalrinia.vpn.subscription

import com.google.gson.annotations.SerializedName

data class CardCarousels(
    @SerializedName("under_button") val underButton: List<ServerCard>? = null,
    @SerializedName("above_map") val aboveMap: List<ServerCard>? = null
)
