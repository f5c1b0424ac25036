/*
 * Routes click events from many screens through one View.OnClickListener. Each ClickDispatcher
 * pairs a target object with an integer kind, and onClick casts the target to the type that kind
 * expects and calls into it. Most kinds just finish an activity or dismiss a sheet or dialog. Kind
 * 5 drives the connect button by its current state, kind 17 toggles password masking and kind 26
 * asks for VPN permission. The kind and the target type must match when the listener is built, or
 * the cast throws when the view is clicked.
 */
package app.core

import android.content.Intent
import android.net.VpnService
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.HapticFeedbackConstants
import android.app.Dialog
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import com.dalrinia.vpn.handler.Asmo360AnalyticsApi
import com.dalrinia.vpn.handler.ConnectOutcomeTracker
import com.dalrinia.vpn.handler.ForeignVpn
import com.dalrinia.vpn.handler.UserVpnIntent
import com.dalrinia.vpn.handler.V2RayServiceManager
import com.dalrinia.vpn.lifecycle.LifecycleDebugPicker
import com.dalrinia.vpn.lifecycle.LifecycleScreenActivity
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.ui.AIChatActivity
import com.dalrinia.vpn.ui.AIChatFragment
import com.dalrinia.vpn.ui.CheckUpdateActivity
import com.dalrinia.vpn.ui.DevicesActivity
import com.dalrinia.vpn.ui.LeopardHeroView
import com.dalrinia.vpn.ui.LicenseTextActivity
import com.dalrinia.vpn.ui.NotificationHistoryActivity
import com.dalrinia.vpn.ui.OssLicensesActivity
import com.dalrinia.vpn.ui.SimpleConnectActivity
import com.dalrinia.vpn.ui.SpeedTestHistoryActivity
import com.dalrinia.vpn.ui.StatisticsActivity
import com.dalrinia.vpn.ui.VpnConsentGateActivity
import com.dalrinia.vpn.ui.VpnLocationActivity
import com.dalrinia.vpn.ui.connect.ConnectButtonView
import com.dalrinia.vpn.ui.gift.GiftCardBottomSheet
import com.dalrinia.vpn.ui.home.CardDetailBottomSheet
import com.dalrinia.vpn.ui.home.PromoCodeBottomSheet
import com.dalrinia.vpn.ui.protection.ProtectionFragment
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.launch

/**
 * The target is held for the listener's lifetime. Any kind with no branch of its own, including 7
 * and 14, falls to the final branch and is cast to VpnLocationActivity.
 */
internal class ClickDispatcher(
    private val target: Any,
    private val kind: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> (target as AIChatActivity).finish()
            1 -> (target as AIChatFragment).sendMessage()
            2 -> (target as CardDetailBottomSheet).dismiss()
            3 -> {
                val activity = target as CheckUpdateActivity
                // The pre-release choice is read at click time and passed to checkForUpdate, which
                // runs in lifecycleScope and so is cancelled if the activity is destroyed.
                val checked = activity.binding.checkPreRelease.isChecked
                activity.showToast(R.string.update_checking_for_update)
                activity.lifecycleScope.launch { activity.checkForUpdate(checked) }
            }
            4 -> {
                val adapter = target as TextInputLayout
                val editText = adapter.editText
                // With no attached EditText nothing happens; otherwise the text is cleared and the
                // end icon is redrawn to match the empty field.
                if (editText != null) {
                    editText.text?.clear()
                    adapter.refreshEndIconDrawableState()
                }
            }
            5 -> {
                val button = target as ConnectButtonView
                // Without a handler the tap is ignored. Otherwise the current state picks connect,
                // disconnect, cancel or the limit dialog, and any other state does nothing.
                val handler = button.handler ?: return
                when (button.state) {
                    // Each of these states has no active tunnel, so a new connection starts after
                    // onUserToggleTap is notified.
                    IdleState, NoServerState, NoServerSelectedState, NoConnectionState -> {
                        button.onUserToggleTap?.invoke()
                        (handler as ConnectButton).onConnectClick()
                    }
                    ConnectedState, SpeedLimitState -> {
                        button.onUserToggleTap?.invoke()
                        val connectButton = handler as ConnectButton
                        val viewModel = connectButton.viewModel
                        val context = connectButton.fragment.context
                        // When the fragment is detached there is no context to stop the service
                        // with, so the tap does nothing beyond onUserToggleTap. The state becomes
                        // disconnecting and the user-off intent is recorded before the service is
                        // stopped.
                        if (context != null) {
                            viewModel.timeoutJob?.cancel()
                            viewModel.timeoutJob = null
                            viewModel.connectionState.value = "disconnecting"
                            Asmo360AnalyticsApi.reportInteraction("vpn_toggle_tapped", "off", "started")
                            UserVpnIntent.markDisabledByUser()
                            V2RayServiceManager.stopVService(context, "user_switched_off")
                            // A pending disconnect wait is cancelled first, so only one
                            // disconnect timeout runs at a time.
                            viewModel.timeoutJob?.cancel()
                            // The new wait is kept in timeoutJob so that a later tap, or the
                            // cancel branch, can cancel it.
                            viewModel.timeoutJob = viewModel.viewModelScope.launch { ViewModelTimeoutJob(viewModel, 4).run() }
                        }
                    }
                    // Cancelling an attempt in progress does not call onUserToggleTap. It records
                    // a user-cancelled failure and marks cancelRequested. It then sets the state
                    // straight to disconnected and vpnActive to false, skipping disconnecting,
                    // before it stops polling and the service.
                    ConnectingState, ServerSubscribedState -> {
                        val connectButton = handler as ConnectButton
                        val context = connectButton.fragment.context
                        if (context != null) {
                            val viewModel = connectButton.viewModel
                            ConnectOutcomeTracker.onFailure(context, "cancelled_by_user", "tunnel")
                            ForeignVpn.disarmKeptSlot()
                            viewModel.cancelRequested = true
                            viewModel.timeoutJob?.cancel()
                            viewModel.timeoutJob = null
                            viewModel.connectionState.value = "disconnected"
                            viewModel.vpnActive.value = false
                            viewModel.resetConnectAttempt()
                            viewModel.stopSubscriptionPolling()
                            V2RayServiceManager.stopVService(context, "user_switched_off")
                        }
                    }
                    is LimitReachedState -> {
                        (handler as ConnectButton).showLimitDialog()
                    }
                    else -> {}
                }
            }
            6 -> (target as DevicesActivity).finish()
            8 -> (target as SwitchMaterial).toggle()
            9 -> (target as ServerGroupAdapter).trafficInfoHolder.invoke()
            10 -> {
                val hero = target as LeopardHeroView
                // The hero's effects run in this order: decode thread, haptic tap, pulse, then the
                // onTap callback if one is set.
                hero.startDecodeThread()
                hero.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                hero.startPulseAnimation()
                hero.onTap?.invoke()
            }
            11 -> (target as LicenseTextActivity).finish()
            12 -> LifecycleDebugPicker.onCloseClicked(target as LifecycleDebugPicker, view)
            13 -> (target as LifecycleScreenActivity).finish()
            15 -> (target as NotificationHistoryActivity).finish()
            16 -> (target as OssLicensesActivity).finish()
            17 -> {
                val holder = target as TextInputLayout
                val editText = holder.editText
                if (editText != null) {
                    // Changing transformationMethod can move the cursor, so the end of the
                    // selection is saved and restored afterwards. A value of -1 means there is no
                    // selection and is skipped.
                    val selectionEnd = editText.selectionEnd
                    if (editText.transformationMethod is PasswordTransformationMethod) {
                        editText.transformationMethod = null
                    } else {
                        editText.transformationMethod = PasswordTransformationMethod.getInstance()
                    }
                    if (selectionEnd >= 0) {
                        editText.setSelection(selectionEnd)
                    }
                    holder.refreshEndIconDrawableState()
                }
            }
            18 -> (target as Dialog).dismiss()
            19 -> (target as PromoCodeBottomSheet).dismiss()
            // If the fragment is detached or its host is not a SimpleConnectActivity, the as? cast
            // yields null and nothing happens.
            20 -> ((target as ProtectionFragment).activity as? SimpleConnectActivity)?.showPaywallTab()
            // The callback gets the opposite of the view's current selected state, that is the
            // value after a toggle. The view's own isSelected is not changed here.
            21 -> (target as Function1<Boolean, Unit>).invoke(!view.isSelected)
            22 -> (target as ActionDispatcher).invoke()
            23 -> (target as Function1<Boolean, Unit>).invoke(!view.isSelected)
            24 -> (target as SpeedTestHistoryActivity).finish()
            25 -> (target as StatisticsActivity).finish()
            26 -> {
                val activity = target as VpnConsentGateActivity
                // Agree is disabled and the denial text hidden before asking, so a repeated tap
                // cannot start a second request while this one is pending.
                activity.btnAgree.isEnabled = false
                activity.tvDenied.visibility = View.GONE
                var prepareIntent: Intent? = null
                try {
                    prepareIntent = VpnService.prepare(activity)
                } catch (e: Exception) {
                    Log.w("VpnConsentGate", "prepare() threw on Agree: " + e.message)
                }
                // VpnService.prepare returns null when consent is already held, and a null left by
                // a thrown exception takes the same path. A non-null intent is the system consent
                // dialog, and its result goes to vpnPermissionLauncher.
                if (prepareIntent == null) {
                    Asmo360AnalyticsApi.reportCritical("vpn_permission", state = "create", result = "granted")
                    activity.onConsentGranted()
                } else {
                    activity.vpnPermissionLauncher.launch(prepareIntent)
                }
            }
            else -> (target as VpnLocationActivity).finish()
        }
    }
}
