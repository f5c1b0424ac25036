/*
 * Packs many small UI and account actions into one no-argument function object. The kind number
 * picks the branch, and the two Any? slots carry that branch's inputs, which are cast to the
 * expected types only when invoke runs, so a wrong pairing fails then with ClassCastException.
 * Kind 4 returns a Boolean, kinds 0, 5 and 11 return whatever the called method returns, and the
 * rest return Unit. Any kind without its own branch falls into else, which expects an AtomicLong
 * and a function returning a Number.
 */
package app.core

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.dalrinia.vpn.handler.AngConfigManager
import com.dalrinia.vpn.handler.Asmo360AnalyticsApi
import com.dalrinia.vpn.handler.MmkvKeyMigration
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.SubscriptionActivity
import com.dalrinia.vpn.subscription.SubscriptionManager
import com.dalrinia.vpn.ui.Asmo360IdSheet
import com.dalrinia.vpn.ui.gift.GiftCardBottomSheet
import com.dalrinia.vpn.ui.home.PaywallBottomSheet
import com.google.android.material.textfield.TextInputLayout
import java.util.concurrent.atomic.AtomicLong

/** A sender name that looks like a web address ("name.tld"); such names are refused. */
private val URL_REGEX = Regex("""\b[a-z0-9-]{2,}\.[a-z]{2,}\b""")

/**
 * Constructor order is second, kind, first, which is not the order the branches read the slots in.
 */
class ActionFunction( private val second: Any?,  private val kind: Int,  private val first: Any?) :
        () -> Any? {

    override fun invoke(): Any? {
        return when (kind) {
            0 -> AngConfigManager.importProfileLine(first as String, second as String)
            1 -> {
                // The callback runs only while the sheet is still added to its host; otherwise
                // nothing happens.
                if ((second as Asmo360IdSheet).isAdded) (first as () -> Any?).invoke()
                Unit
            }
            3 -> {
                val sheet = second as GiftCardBottomSheet
                val senderFallbackView = first as TextView
                // Only the exact value "ru" picks the Russian fallback name; any other language
                // gets the English one.
                val nameRes = if (sheet.language == "ru") R.string.gift_sender_fallback_ru else R.string.gift_sender_fallback_en
                val name = sheet.getString(nameRes)
                senderFallbackView.text = sheet.getString(R.string.gift_sender_fallback_hint, name)
                Unit
            }
            4 -> {
                val sheet = second as GiftCardBottomSheet
                val v = first as View
                val sender = sheet.getSenderName()
                val lowered = sender?.lowercase()
                // A null sender counts as valid. URL_REGEX needs two or more letters, digits or
                // hyphens, a dot, then two or more letters, so "mom.co" is refused while "a.bc"
                // and "Anna" are not.
                val senderInvalid = lowered != null && (lowered.contains("://") || lowered.contains("www.") ||
                        lowered.contains("http") || URL_REGEX.containsMatchIn(lowered))
                // Setting null clears an error left over from an earlier invalid entry.
                v.findViewById<TextInputLayout>(R.id.giftSenderLayout).error = if (senderInvalid) sheet.resolveText(R.string.gift_from_invalid, "fromInvalid") else null
                // True means the sender name may be used.
                !senderInvalid
            }
            5 -> (first as MmkvKeyMigration).markReported(second as List<String>)
            // The progress bar may be null; payment options are disabled either way.
            6 -> { (second as ProgressBar?)?.visibility = View.VISIBLE; (first as PaywallBottomSheet).setPaymentOptionsEnabled(false); Unit }
            7 -> {
                val sheet = second as PaywallBottomSheet
                val activity = first as FragmentActivity
                sheet.nonDismissible = true
                val sm = SubscriptionManager.getInstance(activity.applicationContext)
                sm.startPaymentActivationPolling()
                sheet.dismiss()
                Unit
            }
            8 -> {
                Asmo360AnalyticsApi.reportInteraction("purchase_cancelled", second as String, context = (first as PaywallBottomSheet).buildAnalyticsParams())
                Unit
            }
            11 -> SubscriptionActivity.onAccountDeleted(second as SubscriptionActivity, first as AlertDialog)
            else -> {
                (second as AtomicLong).compareAndSet(0L, ((first as () -> Any?).invoke() as Number).toLong())
                Unit
            }
        }
    }
}
