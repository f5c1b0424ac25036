package app.core

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.dalrinia.vpn.handler.CardUpgradeLauncher
import com.dalrinia.vpn.handler.TelegramUpgradeLauncher
import com.dalrinia.vpn.handler.WebCabinetLauncher
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.dalrinia.vpn.ui.home.CardDetailBottomSheet
import com.dalrinia.vpn.ui.home.PromoCodeBottomSheet
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Dispatches on the card's kind. A null kind or an unknown kind falls through the when and does
 * nothing, so the sheet stays open.
 */
internal fun CardDetailBottomSheet.onCtaClick(kind: String?, url: String?, sheetKind: String?) {
    // URL cards pointing at the cabinet host open in the web cabinet.
    val effectiveKind = if (kind == "url" && EmptySets.isCabinetHost(url)) "cabinet_web" else kind
    when (effectiveKind) {
        "telegram" -> {
            val a = activity ?: return
            val button = view?.findViewById<MaterialButton>(R.id.sheetCta)
            val progress = view?.findViewById<ProgressBar>(R.id.sheetProgress)
            TelegramUpgradeLauncher.openBotViaServiceTunnel(
                activity = a,
                scope = lifecycleScope,
                screen = sheetKind,
                launchCallback = object : TelegramUpgradeLauncher.LaunchInProgressCallback {
                    // The launcher drives the button and progress state. Both views are null-safe
                    // because the sheet's view may already be gone.
                    override fun onLaunchingChanged(launching: Boolean) {
                        button?.isEnabled = !launching
                        progress?.visibility = if (launching) android.view.View.VISIBLE else android.view.View.GONE
                    }
                },
                callback = object : TelegramUpgradeLauncher.Callback {
                    override fun onOpenCustomTab() {
                        // Dismiss only while the sheet is still attached to a context.
                        context ?: return
                        dismiss()
                    }
                    // On error the sheet just closes and no message is shown.
                    override fun onError(message: String) { dismiss() }
                },
            )
        }
        "cabinet_web" -> {
            val a = activity ?: return
            val button = view?.findViewById<MaterialButton>(R.id.sheetCta)
            val progress = view?.findViewById<ProgressBar>(R.id.sheetProgress)
            // Disable the button before launching so repeat taps cannot start a second launch.
            // onError turns it back on.
            button?.isEnabled = false
            progress?.visibility = android.view.View.VISIBLE
            WebCabinetLauncher.open(
                activity = a,
                scope = lifecycleScope,
                screen = sheetKind,
                callback = object : WebCabinetLauncher.Callback {
                    override fun onOpenWebView(
                        url: String,
                        cookieHeader: String?,
                        allowlistHosts: List<String>,
                        initialUrl: String,
                    ) {
                        WebCabinetActivity.start(a, url, cookieHeader, allowlistHosts, initialUrl)
                        dismiss()
                    }
                    override fun onError(message: String) {
                        button?.isEnabled = true
                        progress?.visibility = android.view.View.GONE
                        android.widget.Toast.makeText(a, message, android.widget.Toast.LENGTH_LONG).show()
                    }
                },
            )
        }
        "url" -> {
            // A blank URL or a non-http URL skips the web cabinet and goes to the else branch.
            if (!url.isNullOrBlank() && EmptySets.isHttpUrl(url)) {
                // Absolute http(s) URL: open it through the web cabinet.
                val a = activity ?: return
                val button = view?.findViewById<MaterialButton>(R.id.sheetCta)
                button?.isEnabled = false
                val progress = view?.findViewById<ProgressBar>(R.id.sheetProgress)
                progress?.visibility = android.view.View.VISIBLE
                WebCabinetLauncher.open(
                    activity = a,
                    scope = lifecycleScope,
                    screen = sheetKind,
                    params = EmptySets.cabinetParams(url),
                    initialUrl = url,
                    callback = object : WebCabinetLauncher.Callback {
                        override fun onOpenWebView(
                            url: String,
                            cookieHeader: String?,
                            allowlistHosts: List<String>,
                            initialUrl: String,
                        ) {
                            WebCabinetActivity.start(a, url, cookieHeader, allowlistHosts, initialUrl)
                            dismiss()
                        }
                        override fun onError(message: String) {
                            button?.isEnabled = true
                            progress?.visibility = android.view.View.GONE
                            // The toast is shown only while the sheet still has a view and is
                            // added.
                            if (view != null && isAdded) {
                                android.widget.Toast.makeText(a, message, android.widget.Toast.LENGTH_LONG).show()
                            }
                        }
                    },
                )
            } else {
                val ctx = context ?: return
                // With a blank URL nothing is opened, but the sheet still closes.
                if (!url.isNullOrBlank()) {
                    CardUpgradeLauncher.openCustomTab(ctx, url)
                }
                dismiss()
            }
        }
        "deeplink" -> {
            val ctx = context ?: return
            if (!url.isNullOrBlank()) {
                try {
                    // NEW_TASK lets this start succeed even when ctx is not an Activity.
                    ctx.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK,
                        ),
                    )
                } catch (e: Exception) {
                    // A failure, such as no app handling the URI, is only logged. The sheet is
                    // still dismissed.
                    Log.w("CardDetailSheet", "deeplink open failed for $url: ${e.message}")
                }
            }
            dismiss()
        }
    }
}

internal fun PromoCodeBottomSheet.onApplyClick(input: TextInputEditText, applyBtn: MaterialButton, progress: ProgressBar) {
    // Example: " abc1 " becomes "ABC1". Locale.ROOT avoids locale-specific case rules, such as the
    // Turkish dotted i.
    val code = input.text?.toString()?.trim()?.uppercase(Locale.ROOT) ?: ""
    val ctx = context ?: return
    // The check runs after trimming, so input made only of whitespace counts as empty.
    if (code.isEmpty()) {
        Toast.makeText(ctx, R.string.promo_code_empty, Toast.LENGTH_SHORT).show()
        return
    }
    val token = SecureAuthStore.token
    // Without a token no request is sent, and only the error toast appears.
    if (token == null) {
        Toast.makeText(ctx, R.string.promo_code_error, Toast.LENGTH_SHORT).show()
        return
    }
    applyBtn.isEnabled = false
    progress.visibility = View.VISIBLE
    // The viewLifecycleOwner scope cancels the redeem call when the sheet's view is destroyed.
    viewLifecycleOwner.lifecycleScope.launch {
        redeemPromoCode(input, applyBtn, progress, token, code)
    }
}
