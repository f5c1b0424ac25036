/*
 * Pairs a choice's stored value with its display label; both default to empty.
 */
package com.dalrinia.vpn.lifecycle

data class LifecycleChoiceOption(
    val value: String = "",
    val label: String = ""
)
