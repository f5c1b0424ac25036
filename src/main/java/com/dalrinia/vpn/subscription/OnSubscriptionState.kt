/*
 * Passes each subscription state straight to updateSubscriptionUI without filtering or
 * transforming it.
 */
package com.dalrinia.vpn.subscription

private fun SubscriptionActivity.onSubscriptionState(state: SubscriptionState) {
        updateSubscriptionUI(state)
    }
