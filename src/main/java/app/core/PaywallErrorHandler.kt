/*
 * Handles a failure result for one of two flows, chosen by kind: kind 0 handles a failed paywall
 * purchase, and any other kind passes a delete-account error to SubscriptionActivity. The three
 * constructor values are untyped and are cast per kind. Kind 0 needs an optional ProgressBar, a
 * PaywallBottomSheet and a String tag. Other kinds need an activity and two buttons, and a
 * mismatch throws ClassCastException. For kind 0 the error code is reported to analytics, mapped
 * to a message string and shown in a custom dialog.
 */
package app.core

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dalrinia.vpn.handler.Asmo360AnalyticsApi
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.SubscriptionActivity
import com.dalrinia.vpn.subscription.SubscriptionManager
import com.dalrinia.vpn.ui.home.PaywallBottomSheet

internal class PaywallErrorHandler(
    private val kind: Int,
    private val view: Any?,
    private val sheet: Any?,
    private val extra: Any?,
) : Function1<Any?, Any?> {
    override fun invoke(input: Any?): Any? {
        when (kind) {
            0 -> {
                val paywall = sheet as PaywallBottomSheet
                // Input must be the error code as a String, so a null or non-String input throws
                // ClassCastException here.
                val code = input as String
                val tag = extra as String
                (view as ProgressBar?)?.visibility = View.GONE
                paywall.updateSubtitle()
            // The raw code is reported before mapping, so analytics sees network, timeout or blank
            // codes unchanged.
            Asmo360AnalyticsApi.reportInteraction(
                    "purchase_failed", tag, "fail",
                    code, context = paywall.buildAnalyticsParams())
            // Branch order decides the message: too_early_to_renew in any case and appstore in any
            // case give the active message. Exactly already_completed also refreshes all
            // subscription data. Any other non-blank code except network and timeout gives the
            // generic error, and blank, network or timeout give no-connection.
            val message = when {
                code.equals("too_early_to_renew", ignoreCase = true) ->
                    paywall.getString(R.string.paywall_card_error_active)
                code == "already_completed" -> {
                    SubscriptionManager.getInstance(paywall.requireContext()).forceRefreshAll()
                    paywall.getString(R.string.paywall_card_already_paid)
                }
                code.isNotBlank() && code != "network" && code != "timeout" ->
                    if (code.equals("appstore", ignoreCase = true))
                        paywall.getString(R.string.paywall_card_error_active)
                    else paywall.getString(R.string.paywall_card_error)
                else -> paywall.getString(R.string.pw_no_connection)
            }
            // A detached sheet has a null context, so no dialog appears, although analytics and
            // the subtitle update have already run.
            paywall.context?.let { ctx ->
                val pv = paywall.layoutInflater.inflate(R.layout.dialog_pw_message, null)
                pv.findViewById<TextView>(R.id.dlgMessage).text = message
                val dlg = AlertDialog.Builder(ctx).setView(pv).create()
                // The transparent window background leaves the inflated layout as the dialog's
                // visible surface.
                dlg.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                pv.findViewById<View>(R.id.dlgOk).setOnClickListener { dlg.dismiss() }
                dlg.show()
            }
                return Unit
            }
            else -> {
                val activity = view as SubscriptionActivity
                val yesButton = sheet as Button
                val cancelButton = extra as Button
                val errorKey = input as String
                // Whatever the activity's handler returns becomes this function's result.
                return SubscriptionActivity.handleDeleteAccountError(activity, yesButton,
                    cancelButton, errorKey)
            }
        }
    }
}
