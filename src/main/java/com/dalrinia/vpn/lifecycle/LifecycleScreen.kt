/*
 * Wraps an optional list of sections that make up one lifecycle screen.
 */
package com.dalrinia.vpn.lifecycle

data class LifecycleScreen(
    val sections: List<LifecycleSection>? = null
)
