/*
 * Routes taps from two bottom sheets to their actions. ClickActionListener stores a sheet plus
 * three untyped arguments, and its kind picks which extension runs and how the arguments are cast.
 * onCtaClick chooses a path from the card's action kind. A url whose link the cabinet launcher
 * recognizes is first rewritten to the cabinet path. The launcher paths disable the CTA and show
 * progress until onDone restores them and dismisses the sheet. onApplyClick normalizes and checks
 * the promo code and stored token, then runs PromoCodeActivator in the sheet's view lifecycle
 * scope.
 */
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
 * A null kind, or any kind other than the four handled, matches no branch, so the tap does nothing
 * and the sheet stays open.
 */
internal fun CardDetailBottomSheet.onCtaClick(kind: String?, url: String?, sheetKind: String?) {
    // URL cards pointing at the cabinet host open in the web cabinet.
    val effectiveKind = if (kind == "url" && url != null && WebCabinetLauncher.isOurSignInLink(url)) "cabinet_web" else kind
    when (effectiveKind) {
        "telegram" -> {
            // If the fragment is detached, this returns before any view or launcher is touched.
            val a = activity ?: return
            val button = view?.findViewById<MaterialButton>(R.id.sheetCta)
            val progress = view?.findViewById<ProgressBar>(R.id.sheetProgress)
            // The button and progress follow the launch; both views are null-safe because the
            // sheet's view may already be gone.
            TelegramUpgradeLauncher.openBotViaServiceTunnel(
                activity = a,
                scope = lifecycleScope,
                source = sheetKind,
                onStart = {
                    button?.isEnabled = false
                    progress?.visibility = android.view.View.VISIBLE
                },
                onDone = {
                    button?.isEnabled = true
                    progress?.visibility = android.view.View.GONE
                    if (context != null) dismiss()
                },
            )
        }
        "cabinet_web" -> {
            val a = activity ?: return
            val button = view?.findViewById<MaterialButton>(R.id.sheetCta)
            val progress = view?.findViewById<ProgressBar>(R.id.sheetProgress)
            // Disable the button before launching so repeat taps cannot start a second launch.
            // onDone turns it back on.
            button?.isEnabled = false
            // Unlike the telegram path, the views are switched here before the call rather than
            // through an onStart callback.
            progress?.visibility = android.view.View.VISIBLE
            // Called without to or fallbackUrl, unlike the absolute-URL branch below.
            WebCabinetLauncher.open(
                activity = a,
                scope = lifecycleScope,
                source = sheetKind,
                onDone = {
                    button?.isEnabled = true
                    progress?.visibility = android.view.View.GONE
                    if (context != null) dismiss()
                },
            )
        }
        "url" -> {
            if (!url.isNullOrBlank() && (url.startsWith("http://", true) || url.startsWith("https://", true))) {
                // Absolute http(s) URL: open it through the web cabinet.
                val a = activity ?: return
                val button = view?.findViewById<MaterialButton>(R.id.sheetCta)
                button?.isEnabled = false
                val progress = view?.findViewById<ProgressBar>(R.id.sheetProgress)
                progress?.visibility = android.view.View.VISIBLE
                // The same url is passed both as the target and as the fallback.
                WebCabinetLauncher.open(
                    activity = a,
                    scope = lifecycleScope,
                    source = sheetKind,
                    to = url,
                    fallbackUrl = url,
                    onDone = {
                        button?.isEnabled = true
                        progress?.visibility = android.view.View.GONE
                        // Dismissed only while the sheet still has a view and is added.
                        if (view != null && isAdded) dismiss()
                    },
                )
            } else {
                // This branch receives a blank url or one without an http(s) prefix, such as a
                // relative path; only a non-blank url is handed to openCustomTab.
                val ctx = context ?: return
                if (!url.isNullOrBlank()) {
                    CardUpgradeLauncher.openCustomTab(ctx, url)
                }
                // The sheet is dismissed right away here, whereas the launcher paths dismiss from
                // onDone.
                dismiss()
            }
        }
        "deeplink" -> {
            val ctx = context ?: return
            if (!url.isNullOrBlank()) {
                try {
                    // FLAG_ACTIVITY_NEW_TASK lets the intent start from a non-Activity context. If
                    // no app handles the URI, the thrown exception is only logged.
                    ctx.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK,
                        ),
                    )
                } catch (e: Exception) {
                    Log.w("CardDetailSheet", "deeplink open failed for $url: ${e.message}")
                }
            }
            // The sheet is dismissed whether or not the activity start succeeded.
            dismiss()
        }
    }
}

internal fun PromoCodeBottomSheet.onApplyClick(input: TextInputEditText, applyBtn: MaterialButton, progress: ProgressBar) {
    // For example, "  save10 " becomes "SAVE10". Locale.ROOT keeps the uppercasing the same on
    // every device locale, and null text falls through to the empty check.
    val code = input.text?.toString()?.trim()?.uppercase(Locale.ROOT) ?: ""
    // With no context there is no toast, and nothing else happens.
    val ctx = context ?: return
    if (code.isEmpty()) {
        Toast.makeText(ctx, R.string.promo_code_empty, Toast.LENGTH_SHORT).show()
        return
    }
    // Without a stored token, no request is made and only the generic error toast is shown.
    val token = SecureAuthStore.getToken()
    if (token == null) {
        Toast.makeText(ctx, R.string.promo_code_error, Toast.LENGTH_SHORT).show()
        return
    }
    // Nothing in this function re-enables the button or hides the progress after the launch.
    applyBtn.isEnabled = false
    progress.visibility = View.VISIBLE
    // The view lifecycle scope cancels this coroutine when the sheet's view is destroyed.
    viewLifecycleOwner.lifecycleScope.launch {
        PromoCodeActivator(this@onApplyClick, input, applyBtn, progress, token, code).run()
    }
}

/**
 * Click listener of the card-detail CTA (kind 0: sheet, action, value, source) and of the promo
 * sheet's apply button (kind 1: sheet, input, button, progress).
 */
internal class ClickActionListener(
    private val sheet: Any,
    private val a: Any?,
    private val b: Any?,
    private val c: Any?,
    private val kind: Int,
) : View.OnClickListener {
    /**
     * The casts rely on the constructor arguments matching kind. Kind 0 expects three nullable
     * strings; any other kind expects input, button and progress views.
     */
    override fun onClick(view: View?) {
        when (kind) {
            0 -> (sheet as CardDetailBottomSheet).onCtaClick(a as String?, b as String?, c as String?)
            else -> (sheet as PromoCodeBottomSheet).onApplyClick(a as TextInputEditText, b as MaterialButton, c as ProgressBar)
        }
    }
}
