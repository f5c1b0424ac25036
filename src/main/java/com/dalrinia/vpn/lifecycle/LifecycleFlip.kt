/*
 * Holds optional text, color and a millisecond interval; each field is null when absent.
 */
package com.dalrinia.vpn.lifecycle

import com.google.gson.annotations.SerializedName

data class LifecycleFlip(
    val text: String? = null,
    val color: String? = null,
    @SerializedName("intervalMs")
    val intervalMs: Int? = null
)
