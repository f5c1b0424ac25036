package com.dalrinia.vpn.lifecycle

import com.google.gson.annotations.SerializedName

/**
 * One section of a lifecycle screen. [type] selects how the section is
 * rendered (for example `hero`, `button_primary`, `button_secondary`).
 */
data class LifecycleSection(
    val id: String = "",
    val type: String = "",
    val text: String? = null,
    @SerializedName("buttonText") val buttonText: String? = null,
    @SerializedName("buttonAction") val buttonAction: String? = null,
    val options: List<LifecycleChoiceOption>? = null,
    /** Optional visibility condition checked against the screen's runtime params. */
    val conditional: String? = null,
    /** Optional per-section style override. */
    val style: LifecycleSectionStyle? = null,
)
