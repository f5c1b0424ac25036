package com.dalrinia.vpn.lifecycle

import com.google.gson.annotations.SerializedName

// Style and placement of one lifecycle section, parsed with Gson; JSON keys are camelCase.
data class LifecycleSectionStyle(
    @SerializedName("fontSize") val fontSize: Int? = null,
    @SerializedName("fontWeight") val fontWeight: String? = null,
    val color: String? = null,
    val align: String? = null,
    val boxed: Boolean? = null,
    val placement: String? = null,
    @SerializedName("offsetLines") val offsetLines: Int? = null,
    val flip: LifecycleFlip? = null,
)
