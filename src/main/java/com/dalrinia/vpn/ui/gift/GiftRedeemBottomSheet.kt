/*
 * Bottom sheet that reads a gift code from its arguments, fetches a preview on the IO dispatcher
 * and binds the card artwork, title, subtitle and body from it. The activate button is shown only
 * when the preview allows redemption. Tapping it redeems on the IO dispatcher and then shows a
 * success or error toast. The sheet closes itself on every outcome. The preview step stores invite
 * state in fields that showSuccess reads later, so the wording of the success toast depends on the
 * preview having run first.
 */
package com.dalrinia.vpn.ui.gift

import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.core.ToastHelper
import com.bumptech.glide.signature.ObjectKey
import app.core.GiftCardViewHolder
import app.core.previewGiftCard
import app.core.redeemCode
import app.core.refreshGiftRedeemState
import com.dalrinia.vpn.handler.Asmo360AnalyticsApi
import com.dalrinia.vpn.handler.GiftCardsRepository
import com.dalrinia.vpn.handler.GiftInviteLogic
import com.dalrinia.vpn.handler.GiftNoticesRepository
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.GiftBox
import com.dalrinia.vpn.subscription.GiftCardPreviewResponse
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.dalrinia.vpn.subscription.ServiceAccountFallback
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Bottom sheet that previews a gift card code and redeems it.
 */
class GiftRedeemBottomSheet : BottomSheetDialogFragment() {

    /**
     * Set from the arguments in onViewCreated before any view binding; bindCard writes it onto the
     * code plate.
     */
    internal var code: String = ""
    /**
     * Set to true by preview for invite cards; it selects the invite wording in showSuccess.
     */
    internal var invited: Boolean = false
    /**
     * Target count from the invite data; it fills the "m" placeholder. When it is 0, an accepted
     * invite gets the plain accepted text.
     */
    internal var inviteGoal: Int = 0
    /**
     * When both this and invited are set, showSuccess shows the pending wording with "n" fixed at
     * 0.
     */
    internal var invitePending: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View =
        inflater.inflate(R.layout.sheet_gift_card, container, false)

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs on every dismissal, including the early one for a blank code.
        GiftNoticesRepository.poke()
    }

    /**
     * The behavior is attached to the dialog's design_bottom_sheet view. With skipCollapsed set,
     * dragging down hides the sheet instead of stopping at a peek height.
     */
    override fun onStart() {
        super.onStart()
        // Open fully expanded.
        (dialog as? BottomSheetDialog)
            ?.findViewById<View>(R.id.design_bottom_sheet)
            ?.let { BottomSheetBehavior.from(it).apply { isFitToContents = true; state = BottomSheetBehavior.STATE_EXPANDED; skipCollapsed = true } }
    }

    override fun onViewCreated(view: View, state: Bundle?) {
        super.onViewCreated(view, state)
        code = arguments?.getString(ARG_CODE).orEmpty()
        // With no code there is nothing to preview, so the sheet closes before any view is set up.
        if (code.isBlank()) { dismiss(); return }

        view.findViewById<ImageButton>(R.id.giftSheetClose).setOnClickListener { dismiss() }
        view.findViewById<TextView>(R.id.giftSheetTitle).setText(R.string.gift_redeem_title)
        view.findViewById<MaterialButton>(R.id.giftSheetCopy).visibility = View.GONE
        view.findViewById<TextView>(R.id.giftSheetSubtitle).visibility = View.GONE
        // The activate button stays hidden until a preview reports that the card can be redeemed.
        view.findViewById<MaterialButton>(R.id.giftSheetGive).apply {
            setText(R.string.gift_redeem_activate)
            icon = null
            visibility = View.GONE
            setOnClickListener { acceptGift() }
        }

        // Shows the code on the static tile while the preview loads.
        bindCard(view, null, null, null)

        // The token is read before launching; a blank token is passed to the preview as null.
        val token = SecureAuthStore.getToken()
        setLoading(true)
        lifecycleScope.launch {
            val preview = withContext(Dispatchers.IO) {
                val t = token?.takeIf { it.isNotBlank() }
                previewGiftCard(t)
            }
            // The sheet may have been dismissed while the request ran, and getString or
            // requireContext would fail once it is detached.
            if (!isAdded) return@launch
            setLoading(false)
            // A null preview closes the sheet and shows the fallback text instead of an empty
            // card.
            if (preview == null) {
                dismissAllowingStateLoss()
                Toast.makeText(
                    requireContext(),
                    GiftCardsRepository.text("redeemFallback", getString(R.string.gift_redeem_fallback)),
                    Toast.LENGTH_LONG
                ).show()
                return@launch
            }
            preview(view, preview)
        }
    }

    private fun preview(view: View, preview: GiftCardPreviewResponse) {
        val card = preview.card
        // First non-blank artwork URL, the card's own image preferred.
        val artUrl = listOf(card?.imageUrl, preview.imageUrl, preview.ogImageUrl)
            .firstOrNull { !it.isNullOrBlank() }

        // A null canRedeem counts as redeemable; only an explicit false hides the button.
        val givable = preview.canRedeem != false
        // Ratios outside the open range 0.3 to 5.0 become null: 1.6 is kept, while 0.2 and 5.0 are
        // dropped.
        val aspect = card?.aspectRatio?.takeIf { it > 0.3 && it < 5.0 }?.toFloat()
        bindCard(view, artUrl, aspect, card?.codeBox)

        val customTitle = preview.title?.takeIf { it.isNotBlank() }
        if (customTitle != null) view.findViewById<TextView>(R.id.giftSheetTitle).text = customTitle

        // Invites show a headline; other cards show the premium days.
        val subtitle = if (GiftInviteLogic.INSTANCE.isInvite(preview.kind)) {
            invited = true
            inviteGoal = GiftInviteLogic.INSTANCE.goal(preview.invite)
            preview.headline?.takeIf { it.isNotBlank() }
                ?: GiftCardsRepository.text("invPreviewHeadline", getString(R.string.gift_inv_preview_headline))
        } else {
            GiftCardViewHolder.premiumDaysText(resources, preview.premiumDays)
        }
        if (subtitle != null) view.findViewById<TextView>(R.id.giftSheetSubtitle).run {
            text = subtitle
            visibility = View.VISIBLE
        }
        // Description first, then the server message.
        val body = listOfNotNull(preview.description?.takeIf { it.isNotBlank() }, preview.message?.takeIf { it.isNotBlank() })
            .joinToString("\n\n")
        view.findViewById<TextView>(R.id.giftSheetDescription).apply {
            text = body
            visibility = if (body.isBlank()) View.GONE else View.VISIBLE
        }
        // The button and the shared note are shown in turn, never together: the note, with
        // reasonMessage or the generic error, appears only when the card can't be redeemed.
        view.findViewById<MaterialButton>(R.id.giftSheetGive).visibility =
            if (givable) View.VISIBLE else View.GONE
        view.findViewById<TextView>(R.id.giftSheetSharedNote).apply {
            text = preview.reasonMessage?.takeIf { it.isNotBlank() }
                ?: GiftCardsRepository.text("errorGeneric", getString(R.string.gift_error_generic))
            visibility = if (givable) View.GONE else View.VISIBLE
        }
    }

    private fun acceptGift() {
        // Disables the activate button until an outcome is shown, so repeated taps can't start a
        // second redeem.
        setLoading(true)
        lifecycleScope.launch { redeemLegacy() }
    }

    private suspend fun redeemLegacy() {
        val token = SecureAuthStore.getToken()
        // Without a token the user sees the login-required text and the sheet closes.
        if (token.isNullOrBlank()) {
            showError(getString(R.string.gift_redeem_login_required))
            dismiss()
            return
        }
        try {
            val result = withContext(Dispatchers.IO) {
                ServiceAccountFallback.withServiceAccountFallback("gift-legacy-redeem") {
                    redeemCode(token)
                }
            }
            // This is tested before success, so a successful call that was already attributed
            // shows the "redeemed" error instead of the success toast.
            val alreadyRedeemed = result.success && result.alreadyAttributed
            Asmo360AnalyticsApi.reportGiftResult("redeem")
            when {
                alreadyRedeemed -> showError(getString(R.string.gift_certificate_error_redeemed))
                result.success -> {
                    showSuccess()
                    // Returns early because showSuccess dismisses the sheet itself.
                    return
                }
                // Only "expired" and "already_redeemed" get their own text; any other error code
                // shows the invalid-code text.
                result.error == "expired" -> showError(getString(R.string.account_link_error_expired))
                result.error == "already_redeemed" -> showError(getString(R.string.gift_certificate_error_redeemed))
                else -> showError(getString(R.string.gift_certificate_error_invalid))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Failures are reported along with the exception, and the user sees the generic error
            // text.
            Asmo360AnalyticsApi.reportGiftResult("redeem", e)
            Log.w("GiftRedeemSheet", "legacy redeem failed: ${e.message}")
            showError(null)
        }
        // Every non-success outcome, thrown or returned, ends by closing the sheet.
        dismissAllowingStateLoss()
    }

    internal fun showSuccess() {
        // With no context attached, nothing is shown and the sheet is not dismissed here.
        val ctx = context ?: return
        val app = ctx.applicationContext
        // For example, with an accepted invite, inviteGoal 3 and no pending state, the vars are
        // n=1, m=3. The pending branch falls back to the invSt1 text only when that text exists
        // and invPending does not.
        val status = when {
            !invited -> getString(R.string.gift_redeem_success)
            invitePending -> {
                val key = if (GiftCardsRepository.hasText("invPending") || !GiftCardsRepository.hasText("invSt1")) "invPending" else "invSt1"
                val vars = mapOf("n" to "0", "m" to inviteGoal.toString())
                GiftInviteLogic.INSTANCE.fill(GiftCardsRepository.text(key, ctx.getString(R.string.gift_inv_pending), vars), vars)
            }
            inviteGoal > 0 -> {
                val vars = mapOf("n" to "1", "m" to inviteGoal.toString())
                GiftInviteLogic.INSTANCE.fill(GiftCardsRepository.text("invSt1", ctx.getString(R.string.gift_inv_st1), vars), vars)
            }
            else -> getString(R.string.gift_inv_accepted)
        }
        ToastHelper.makeText(Toast.LENGTH_LONG, ctx, status).show()
        // Runs outside the sheet's lifecycle, which ends right below.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            refreshGiftRedeemState(app)
        }
        dismissAllowingStateLoss()
    }

    /** Shows the code plate and the card artwork, or the static tile when there is no artwork URL. */
    private fun bindCard(root: View, artUrl: String?, aspect: Float?, box: GiftBox?) {
        val card = root.findViewById<MaterialCardView>(R.id.giftSheetCard)
        val art = root.findViewById<ImageView>(R.id.giftSheetArt)
        val plate = root.findViewById<TextView>(R.id.giftSheetCodePlate).apply { text = code; visibility = View.VISIBLE }
        val fromServer = !artUrl.isNullOrBlank()
        // The static tile is used as both placeholder and error image, so a failed load still
        // shows a card face.
        if (fromServer) Glide.with(art)
            .load(artUrl)
            // The cache key follows the gift layout version.
            .signature(ObjectKey("gift-v${GiftCardsRepository.layoutVersion()}"))
            .placeholder(R.drawable.bg_gift_tile).error(R.drawable.bg_gift_tile)
            .centerCrop()
            .into(art)
        else art.setImageResource(R.drawable.bg_gift_tile)
        // Place the code plate once the card has been laid out.
        card.post { GiftCardFaceLayout.layoutFace(card, plate, aspect, box) }
    }

    internal fun setLoading(loading: Boolean) {
        // Does nothing once the view is gone, so it is safe to call after the sheet has been torn
        // down.
        val root = view ?: return
        root.findViewById<MaterialButton>(R.id.giftSheetGive).isEnabled = !loading
        root.findViewById<ProgressBar>(R.id.giftSheetProgress).visibility =
            if (loading) View.VISIBLE else View.GONE
    }

    internal fun showError(message: String?) {
        val ctx = context ?: return
        // A null or blank message falls back to the repository's generic error text.
        val text = message?.takeIf { it.isNotBlank() }
            ?: GiftCardsRepository.text("errorGeneric", ctx.getString(R.string.gift_error_generic))
        Toast.makeText(ctx, text, Toast.LENGTH_LONG).show()
    }

    companion object {
        /**
         * Argument key that onViewCreated reads the gift code from.
         */
        private const val ARG_CODE = "code"
    }
}
