/*
 * A single click listener stands in for many screens: the constructor's case index decides which
 * concrete types `payload` and `extra` are cast to on each click, and what is done with them. Some
 * cases only forward the pair to a method on the payload. Others do the work inline: choosing a
 * sign-in route, editing bypass selections, restarting the restricted-area flow, or starting a
 * card payment. State such as selections, retry counters and busy flags lives on the activities,
 * and this class only reads and writes it.
 */
package app.core

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.lifecycle.lifecycleScope
import com.dalrinia.vpn.handler.Asmo360AnalyticsApi
import com.dalrinia.vpn.handler.CardUpgradeLauncher
import com.dalrinia.vpn.lifecycle.LifecycleChoiceOption
import com.dalrinia.vpn.lifecycle.LifecycleSectionRenderer
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.ApiDeviceInfo
import com.dalrinia.vpn.subscription.BypassSite
import com.dalrinia.vpn.subscription.PaymentMethodDto
import com.dalrinia.vpn.subscription.SubscriptionActivity
import com.dalrinia.vpn.subscription.VpnLocation
import com.dalrinia.vpn.ui.Asmo360IdSheet
import com.dalrinia.vpn.ui.AsmoAuthActivity
import com.dalrinia.vpn.ui.BypassZonesActivity
import com.dalrinia.vpn.ui.DiagnosticsActivity
import com.dalrinia.vpn.ui.InitSetupActivity
import com.dalrinia.vpn.ui.home.PaywallBottomSheet
import kotlinx.coroutines.launch

/** Shared click listener; [caseIndex] selects the action performed on [payload] with [extra]. */
internal class ClickDispatcher2(
    private val payload: Any?,
    private val caseIndex: Int,
    private val extra: Any?,
) : View.OnClickListener {

    /**
     * The `view` argument is ignored, and the casts run only at click time, so a payload or extra
     * that does not match the case index throws `ClassCastException` on tap. The `else` branch
     * catches 14 and every other unlisted value, including negatives.
     */
    override fun onClick(view: View?) {
        when (caseIndex) {
            0 -> {
                val activity = payload as AsmoAuthActivity
                val provider = (extra as AuthOption).provider
                // Ordinals: 0 = Google, 1 = Dalrinia ID, 2 = anonymous.
                val source = when (provider.ordinal) {
                    0 -> "google"
                    1 -> "dalrinia"
                    2 -> "anonymous"
                    else -> throw NoWhenBranchMatchedException()
                }
                // The interaction is reported before any sign-in work starts, so the tap is
                // counted whichever route follows and however it ends.
                Asmo360AnalyticsApi.reportInteraction("auth_tapped", source)
                when (provider.ordinal) {
                    0 -> {
                        // The busy state is set synchronously. The Google sign-in then runs in the
                        // activity's `lifecycleScope`, so it is cancelled if the activity is
                        // destroyed.
                        activity.setBusy(true)
                        activity.lifecycleScope.launch { activity.signInWithGoogle() }
                    }
                    1 -> {
                        val linkMode = activity.linkMode
                        val websiteDomain = activity.websiteDomain
                        val sheet = Asmo360IdSheet()
                        // Link mode and website domain reach the sheet only through its arguments
                        // `Bundle`, under the `asmoid.` keys.
                        sheet.arguments = Bundle().apply {
                            putBoolean("asmoid.link_mode", linkMode)
                            putString("asmoid.website_domain", websiteDomain)
                        }
                        sheet.show(activity.supportFragmentManager, "Asmo360IdSheet")
                    }
                    2 -> activity.signInAnonymously()
                    else -> throw NoWhenBranchMatchedException()
                }
            }
            1 -> {
                val activity = payload as BypassZonesActivity
                val target = extra as String
                val list = activity.customDomains
                // `indexOf` finds the first matching entry, so only that one is removed. An index
                // of -1 means the domain is already gone, for example after a repeated tap, and
                // then nothing is re-rendered or reapplied.
                val index = list.indexOf(target)
                if (index >= 0) {
                    list.removeAt(index)
                    // `selectedDomains` may be null, and then only the custom list changes.
                    activity.selectedDomains?.let { it.remove(target) }
                    activity.renderCustomDomains()
                    // Rules are pushed again only while bypass is active. Edits made while it is
                    // off change only the list and the UI.
                    if (activity.bypassActive) activity.applyBypassRules()
                }
            }
            2 -> {
                val p = payload as BypassZonesActivity
                val target = extra as BypassSite
                var sel = p.selectedSiteIds
                // The set is created lazily and stored back, so later taps toggle the same
                // instance.
                if (sel == null) { sel = mutableSetOf(); p.selectedSiteIds = sel }
                // `add` returns false when the id is already present, and that id is then removed.
                // One tap selects a site and a second tap deselects it.
                if (!sel.add(target.id)) sel.remove(target.id)
                p.renderSites(true)
                if (p.bypassActive) p.applyBypassRules()
            }
            3 -> (payload as DeviceViewHolder).onSelected(extra as ApiDeviceInfo)
            4 -> {
                val act = payload as DiagnosticsActivity
                val name = extra as String
                // Tapping the selected name again passes null, which clears the selection. Tapping
                // another name switches to it.
                act.updateSelected(if (act.selected == name) null else name)
            }
            5 -> (payload as GiftCardViewHolder).onCardClicked(extra as HomeCardModel)
            6 -> (payload as GiftCardViewHolder2).onCardClicked(extra as HomeCardModel)
            7 -> (payload as AlertCardHolder).onCardClicked(extra as HomeCardModel)
            8 -> (payload as ServerGroupAdapter).actionListener(extra as GroupItem)
            9 -> {
                val dlg = payload as Dialog
                val activity = extra as InitSetupActivity
                // The retry counter is reset and the dead endpoints are cleared before the flow
                // relaunches, so the new attempt starts with no carried-over failures.
                dlg.dismiss()
                activity.restrictedRetryCount = 0
                val dead = RestrictedAreaResolver.deadEndpoints
                if (dead.isNotEmpty()) { dead.size; dead.clear() }
                activity.setProgress(R.string.init_still_connecting, 40)
                activity.lifecycleScope.launch { activity.runRestrictedFlow() }
            }
            10 -> (extra as LifecycleChoiceOption).let { (payload as LifecycleSectionRenderer).listener.onChoiceSelected(it.value, it.label) }
            11 -> {
                val sheet = payload as PaywallBottomSheet
                val methodKey = (extra as PaymentMethodDto).key
                // A detached sheet has no activity, and the click then does nothing. The progress
                // bar may be null when the view is gone, so each callback touches it through safe
                // calls.
                val ctx = sheet.activity ?: return
                val pb = sheet.view?.findViewById<ProgressBar>(R.id.sheetPaywallProgress)
                // `onStart` shows the spinner and `onError` hides it. `onDone` leads to the
                // countdown and `onCancelled` marks this method as unavailable.
                CardUpgradeLauncher.payByCard(
                    activity = ctx,
                    scope = sheet.lifecycleScope,
                    period = sheet.selectedPlan,
                    method = methodKey,
                    promoCode = sheet.readPromoCode(),
                    onStart = { pb?.visibility = View.VISIBLE },
                    onDone = { sheet.showCountdown(ctx) },
                    onError = { _ -> pb?.visibility = View.GONE },
                    onCancelled = { sheet.showUnavailable(methodKey) },
                )
            }
            12 -> {
                val dlg = payload as Dialog
                val callback = extra as () -> Unit
                // The dialog is dismissed before the callback runs, so the callback always sees it
                // closed.
                dlg.dismiss()
                callback()
            }
            13 -> (payload as SubscriptionActivity).openUrl(extra as String)
            else -> (payload as (VpnLocation) -> Unit)(extra as VpnLocation)
        }
    }
}
