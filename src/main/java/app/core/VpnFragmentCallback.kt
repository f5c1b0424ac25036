/*
 * Implements several VpnFragment callbacks in one Function1, with caseIndex choosing the body each
 * invoke runs. Each case casts p1 to the type it expects, so pairing an index with the wrong value
 * type throws. Most cases check fragment.context or fragment.binding, so they skip view work once
 * the view is gone. Case 2 uses fragment.hasPendingOp as the last connected state it saw, and case
 * 3 also writes it. Case 2 compares the previous value with the new one to run first-connect work
 * once per transition into "connected". Any unlisted index posts a VpnFragmentRunnable carrying an
 * Int code to the UI thread.
 */
package app.core

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import com.dalrinia.vpn.handler.ConnectOutcomeTracker
import com.dalrinia.vpn.ui.VpnFragment
import com.dalrinia.vpn.ui.VpnLocationActivity
import com.dalrinia.vpn.ui.home.CardDetailBottomSheet

class VpnFragmentCallback(
  private val fragment: VpnFragment,
  private val caseIndex: Int,
) : Function1<Any?, Unit> {
  override fun invoke(p1: Any?) {
    when (caseIndex) {
      0 -> {
        // Case 0 tints the badge from the state's colour resource and refreshes the two location
        // labels.
        val state = p1 as DisplayState
        val ctx = fragment.context ?: return
        val b = fragment.binding ?: return

        b.badge.backgroundTintList = ColorStateList.valueOf(ctx.getColor(state.colorRes))

        // Update the location row
        val entry = VpnLocationActivity.currentLabel(ctx)
        b.layoutConnectIndicators.tvLocationPrimary.text = entry.primary
        b.layoutConnectIndicators.tvLocationSecondary.text = entry.secondary
      }
      1 -> {
        // Case 1 copies a carousel item's text and call-to-action fields into arguments for a
        // detail sheet tagged with source "card".
        val model = p1 as app.CarouselItem
        val title = model.title?.toString() ?: ""
        val body = model.body?.toString() ?: ""
        val ctaLabel = model.ctaLabel
        val ctaAction = model.ctaAction
        val ctaValue = model.ctaValue
        val sheet = CardDetailBottomSheet().apply {
            arguments = Bundle().apply {
                putString("title", title)
                putString("body", body)
                putString("cta_label", ctaLabel)
                putString("cta_action", ctaAction)
                putString("cta_value", ctaValue)
                putString("source", "card")
            }
        }
        sheet.show(fragment.parentFragmentManager, "CardDetailSheet")
      }
      2 -> {
        val state = p1 as String?
        fragment.binding?.layoutProgressBar?.visibility = View.INVISIBLE
        // In ByeDpi mode, only the progress bar is hidden and the rest of the state handling is
        // skipped.
        if (fragment.viewModel.isByeDpi.value == true) return
        val connected = state == "connected"
        // This is read before the write below, so it holds the previous state. For example, if it
        // was false and state is "connected", the first-connect branch runs; a second "connected"
        // event then goes to updateLocationText(true).
        val wasConnected = fragment.hasPendingOp
        AutoSetupState.update()

        if (fragment.binding != null) {
          // Without a binding the old value stays, so the next event is compared against it.
          fragment.hasPendingOp = connected
        }
        fragment.updateConnectButtonAlpha(connected)

        if (connected && !wasConnected) {
          val ctx = fragment.requireContext()
          ConnectOutcomeTracker.onSuccess(ctx)
          if (fragment.binding != null) {
            fragment.refreshServerLocation(true)
          }
          fragment.refreshHomeAlerts()
          (fragment.activity as? androidx.appcompat.app.AppCompatActivity)?.let { act ->
            com.dalrinia.vpn.lifecycle.LifecycleCoordinator.onFirstConnectSuccess(act) {
              if (fragment.isAdded) {
                fragment.refreshHomeAlerts()
              }
              // The lambda refreshes alerts while the fragment is attached and returns whether it
              // is still attached and connected.
              fragment.isAdded && fragment.viewModel.connectionState.value == "connected"
            }
          }
        } else {
          fragment.updateLocationText(connected)
        }
      }
      3 -> {
        val allow = p1 as Boolean
        if (allow) {
          // Case 3 with true only updates AutoSetupState. With false it re-syncs the button and
          // location text from the current connection state.
          AutoSetupState.update()
        } else {
          val connected = fragment.viewModel.connectionState.value == "connected"
          if (fragment.binding != null) {
            fragment.hasPendingOp = connected
          }
          fragment.updateLocationText(connected)
          fragment.updateConnectButtonAlpha(connected)
          AutoSetupState.update()
        }
      }
      4 -> {
        val info = p1 as Map<*, *>?
        val lat = info?.get("lat") as? Double ?: return
        val lon = info?.get("lon") as? Double ?: return
        val city = info?.get("city") as? String
        val country = info?.get("country") as? String
        val current = fragment.userLocation
        // The point is rebuilt only when the coordinates change, so a change to city or country
        // alone is ignored.
        if (current == null || current.lat != lat || current.lon != lon) {
          fragment.userLocation = app.LocationPoint(lat, lon, country, city)
          if (fragment.binding != null) {
            fragment.updateMapMarkers()
          }
        }
      }
      5 -> {
        // Case 5 acts only on true and clears the notice flag before showing the limit dialog.
        if ((p1 as Boolean?) != true) return
        fragment.viewModel.showLimitSpeedNotice.value = false
        (fragment.vpnHandlerLazy.value as ConnectButton).showLimitDialog()
      }
      else -> {
        val code = p1 as Int
        fragment.activity?.runOnUiThread(app.VpnFragmentRunnable(fragment, code, 1))
      }
    }
  }
}
