/*
 * Shows or hides the progress bar, using GONE so that a hidden bar also frees its layout space.
 */
package com.dalrinia.vpn.subscription

import android.view.View

private fun SubscriptionActivity.setProgressVisible(visible: Boolean) {
        progressBar.visibility = if (visible) View.VISIBLE else View.GONE
    }
