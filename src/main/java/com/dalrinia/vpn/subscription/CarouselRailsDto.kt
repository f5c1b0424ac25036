/*
 * Holds three optional RailTile lists; Gson reads configs1 and configs2 from keys configs_1 and
 * configs_2, while speed keeps its name.
 */
package com.dalrinia.vpn.subscription

import com.google.gson.annotations.SerializedName

data class CarouselRailsDto(
    @SerializedName("configs_1") val configs1: List<RailTile>? = null,
    @SerializedName("configs_2") val configs2: List<RailTile>? = null,
    val speed: List<RailTile>? = null
)
