/*
 * Shows one gift card in a full-height bottom sheet and lets the user copy its code, activate it
 * on their own account, or give it away through the system share chooser. The card arrives as JSON
 * in the fragment arguments and is replaced by GiftCardsRepository's copy when one matches its id.
 * The result is kept in giftCard, which copyCode, giveGift, activateCode and refreshCard all read.
 * Rendering splits into bindCard for regular cards and bindInviteCard for invite cards, and most
 * texts go through resolveText or fillText, where the repository's text lookup can supply a string
 * that replaces the bundled one. Giving runs showGiveDialog, then giveGift calls the share API,
 * reloads the card and opens the chooser, while setBusy disables the action buttons during each
 * request.
 */
package com.dalrinia.vpn.ui.gift

import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import app.core.GiftCardViewHolder
import app.core.ToastHelper
import app.core.refreshGiftRedeemState
import com.dalrinia.vpn.subscription.getGiftCard
import com.dalrinia.vpn.subscription.redeemGiftCard
import com.dalrinia.vpn.handler.GiftCardsRepository
import com.dalrinia.vpn.handler.GiftInviteLogic
import com.dalrinia.vpn.handler.GiftNoticesRepository
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.shareGiftCard
import com.dalrinia.vpn.subscription.GiftCard
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.bumptech.glide.Glide
import com.bumptech.glide.signature.ObjectKey
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.card.MaterialCardView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Open it through the companion's show so ARG_CARD_JSON is set; with no argument and no repository
 * match, onViewCreated dismisses at once.
 */
class GiftCardBottomSheet : BottomSheetDialogFragment() {

    /**
     * Set in onViewCreated and replaced by refreshCard; every action method returns early while it
     * is null.
     */
    private var giftCard: GiftCard? = null
    /**
     * Recipient language for the give flow: reset to "en" each time the give dialog opens, set to
     * "ru" only by the Russian toggle button, and sent by giveGift and refreshCard.
     */
    var language: String = "en"
    /**
     * These two fields hold the sender-name state between openings of the give dialog;
     * getSenderName returns a name only while senderNameOn is true.
     */
    private var senderName: String = ""
    private var senderNameOn: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.sheet_gift_card, container, false)
    }

    /**
     * Runs after every dismissal, whether it comes from the close button, onRedeemed, a started
     * share chooser or a swipe.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        GiftNoticesRepository.poke()
    }

    /**
     * Opens the sheet fully expanded at full height; skipCollapsed makes a downward drag hide it
     * instead of stopping at a peek height. It returns early if the dialog or its
     * design_bottom_sheet container is missing.
     */
    override fun onStart() {
        super.onStart()
        val sheet = dialog as? BottomSheetDialog ?: return
        val bottomSheet = sheet.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet) ?: return
        // MATCH_PARENT makes the sheet container as tall as its parent, so the content can scroll
        // inside the full screen height.
        bottomSheet.layoutParams = bottomSheet.layoutParams.apply { height = ViewGroup.LayoutParams.MATCH_PARENT }
        BottomSheetBehavior.from(bottomSheet).apply {
            isFitToContents = true
            skipCollapsed = true
            state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val json = arguments?.getString(ARG_CARD_JSON)
        // A parse failure is treated like a missing argument: raw becomes null instead of the
        // exception reaching the fragment.
        val raw = try {
            json?.let { gson.fromJson(it, GiftCard::class.java) }
        } catch (e: Exception) {
            null
        }
        // Prefer the repository's current copy of the card over the
        // snapshot the sheet was opened with.
        val card = GiftCardsRepository.find(raw?.id) ?: raw ?: run { dismiss(); return }
        giftCard = card

        view.findViewById<ImageButton>(R.id.giftSheetClose).setOnClickListener { dismiss() }

        val cardView = view.findViewById<MaterialCardView>(R.id.giftSheetCard)
        val art = view.findViewById<ImageView>(R.id.giftSheetArt)
        val codePlate = view.findViewById<TextView>(R.id.giftSheetCodePlate)

        // Invites render their own face and hide the tile's code plate.
        val invite = GiftInviteLogic.INSTANCE.isInvite(card.kind)
        // The text is set even when the plate is hidden, so it is empty rather than stale for a
        // code-less card.
        codePlate.text = card.code ?: ""
        codePlate.visibility = if (invite || card.code.isNullOrBlank()) View.GONE else View.VISIBLE

        // Serves as both placeholder and error image; when pickImageUrl finds no URL, invites get
        // it set directly, while regular cards keep whatever the layout's ImageView already shows.
        val fallback = if (invite) R.drawable.bg_gift_invite_art else R.drawable.bg_gift_tile
        // Versioned signature: a layout version bump reloads the image.
        pickImageUrl(card)?.let { url ->
            Glide.with(art)
                .load(url)
                .signature(ObjectKey("gift-v" + GiftCardsRepository.layoutVersion()))
                .placeholder(fallback).error(fallback)
                .centerCrop()
                .into(art)
        } ?: if (invite) art.setImageResource(fallback) else Unit

        // Only ratios strictly between 0.3 and 5.0 are kept: 1.6 passes as 1.6f, while 0.2, 6.0 or
        // a missing card face give null.
        val aspectRatio = card.card?.aspectRatio
            ?.takeIf { it > 0.3 && it < 5.0 }?.toFloat()
        val codeBox = card.card?.codeBox
        // Posted so the layout runs after the card view has a measured size; invites pass null for
        // both the plate and the code box.
        cardView.post {
            GiftCardFaceLayout.layoutFace(
                card = cardView,
                plate = if (invite) null else codePlate,
                artAspectRatio = aspectRatio,
                codeBox = if (invite) null else codeBox,
            )
        }

        // The same bindCard is called again by refreshCard with the fresh card, so all per-card
        // texts and visibilities live there.
        bindCard(view, card)

        // Click listeners are attached once here; bindCard only changes texts, visibility and
        // margins, so re-binding keeps them.
        view.findViewById<com.google.android.material.button.MaterialButton>(R.id.giftSheetCopy)
            .setOnClickListener { copyCode() }

        view.findViewById<com.google.android.material.button.MaterialButton>(R.id.giftSheetGive)
            .setOnClickListener { showGiveDialog() }

        view.findViewById<com.google.android.material.button.MaterialButton>(R.id.giftSheetActivateSelf)
            .setOnClickListener { activateCode() }

        // First open only, not repeated when the sheet is recreated.
        if (savedInstanceState == null) {
            // Deferred with post, so the fragment may already be detached; the context check drops
            // the tracking call in that case.
            view.post {
                val ctx = context ?: return@post
                GiftNoticesRepository.trackGiftView(ctx, card.id)
            }
        }
    }

    /**
     * Fills the regular card views and decides which actions show. It can run again on the same
     * view because it only assigns values and never adds listeners or views.
     */
    private fun bindCard(view: View, card: GiftCard) {
        if (GiftInviteLogic.INSTANCE.isInvite(card.kind)) {
            bindInviteCard(view, card)
            return
        }

        // A blank title counts as missing and falls back to the bundled default title.
        val title = card.title?.takeIf { it.isNotBlank() }
            ?: getString(R.string.gift_tile_default_title)
        view.findViewById<TextView>(R.id.giftSheetTitle).text = title

        val parts = ArrayList<String>()
        // Example: 3 gives the plural "expires in 3 days" text; 0 on a live card gives the
        // "expires today" text; 0 on a card that is not live, a negative value or null gives no
        // note.
        val daysLeft = GiftCardsRepository.daysLeft(card)
        val expiry = when {
            daysLeft != null && daysLeft > 0 ->
                resources.getQuantityString(R.plurals.gift_tile_expires_in_days, daysLeft, daysLeft)
            daysLeft == 0 && GiftCardsRepository.isLive(card) ->
                getString(R.string.gift_expires_today)
            else -> null
        }
        // A custom title carries the offer itself: the premium days only
        // show when there is no title or no expiry note.
        if (card.title.isNullOrBlank() || expiry == null) {
            // Example: a titled card with 5 days left shows only the expiry, while an untitled one
            // shows premium days and expiry joined by a middle dot; a null premiumDaysText adds
            // nothing.
            GiftCardViewHolder.premiumDaysText(resources, card.premiumDays)?.let { parts.add(it) }
        }
        if (expiry != null) {
            parts.add(expiry)
        }
        // When the card has a card face object, its subtitle replaces the computed parts entirely,
        // even if that subtitle is blank, which then hides the view.
        val subtitle = if (card.card != null) {
            card.card?.subtitle?.trim().orEmpty()
        } else {
            parts.joinToString(" \u00b7 ")
        }
        view.findViewById<TextView>(R.id.giftSheetSubtitle).apply {
            text = subtitle
            isVisible = subtitle.isNotEmpty()
        }

        // The face's description wins over the card's own; blank text is still assigned but the
        // view is hidden.
        val description = card.card?.description ?: card.description
        view.findViewById<TextView>(R.id.giftSheetDescription).apply {
            text = description.orEmpty()
            isVisible = !description.isNullOrBlank()
        }

        // Detailed terms straight from the API, in their own block.
        val about = card.card?.about?.trim().orEmpty()
        view.findViewById<TextView>(R.id.giftSheetAbout).apply {
            text = about
            isVisible = about.isNotEmpty()
        }

        // canShare must be exactly true, so null counts as false, and the card must not be shared
        // yet; this drives the hint, the give button and the activate-self check.
        val canActivateNow = card.canShare == true && !card.isShared()
        view.findViewById<TextView>(R.id.giftSheetHint).apply {
            text = resolveText(R.string.gift_sheet_hint, "sheetHint")
            isVisible = canActivateNow
        }

        // "Use it yourself" — activate onto your own account.
        // Only for giveable purchased cards that actually carry a code.
        val canActivateSelf = canActivateNow &&
            card.kind == "purchased" && !card.code.isNullOrBlank()
        // Visible only when canActivateNow holds, the kind is "purchased" and the code is
        // non-blank, the same non-blank code that activateCode requires.
        view.findViewById<com.google.android.material.button.MaterialButton>(R.id.giftSheetActivateSelf)
            .apply {
                text = resolveText(R.string.gift_sheet_activate_self, "activateSelf")
                visibility = if (canActivateSelf) View.VISIBLE else View.GONE
            }

        view.findViewById<com.google.android.material.button.MaterialButton>(R.id.giftSheetGive)
            .apply {
                text = resolveText(R.string.gift_sheet_give, "give")
                visibility = if (canActivateNow) View.VISIBLE else View.GONE
                // Tighter gap under the activate button when both show;
                // the give-only layout keeps 20 dp.
                (layoutParams as? ViewGroup.MarginLayoutParams)?.let { lp ->
                    val density = resources.displayMetrics.density
                    // Example at density 2.75: 10 dp gives 27 px (27.5 truncated) and 20 dp gives
                    // 55 px; reassigning layoutParams makes the button lay out again with the new
                    // margin.
                    lp.topMargin = ((if (canActivateSelf) 10 else 20) * density).toInt()
                    layoutParams = lp
                }
            }

        // Shown exactly when the card is shared, which is also when canActivateNow is false and
        // the give button is gone.
        view.findViewById<TextView>(R.id.giftSheetSharedNote).apply {
            text = resolveText(R.string.gift_sheet_shared_note, "sheetSharedNote")
            isVisible = card.isShared()
        }

        // Only the label is set; this method never touches the copy button's visibility.
        view.findViewById<com.google.android.material.button.MaterialButton>(R.id.giftSheetCopy).text =
            resolveText(R.string.gift_sheet_copy, "copy")
    }

    /**
     * The invite rendering of [bindCard]. The tile texts and buttons are
     * hidden: the invite face shows progress, steps and sharing, with the
     * strings filled with the live progress numbers.
     */
    private fun bindInviteCard(view: View, card: GiftCard) {
        // These two counts become n and m in every fillText call below.
        val context = view.context
        val invited = GiftInviteLogic.INSTANCE.invited(card.invite)
        val goal = GiftInviteLogic.INSTANCE.goal(card.invite)

        // INVISIBLE rather than GONE keeps the title's space in the header layout.
        view.findViewById<TextView>(R.id.giftSheetTitle).visibility = View.INVISIBLE

        // Every regular text and button is hidden, so only the invite face and its block carry
        // content.
        listOf(
            R.id.giftSheetSubtitle,
            R.id.giftSheetDescription,
            R.id.giftSheetAbout,
            R.id.giftSheetHint,
            R.id.giftSheetSharedNote,
            R.id.giftSheetActivateSelf,
            R.id.giftSheetGive,
            R.id.giftSheetCopy,
        ).forEach { view.findViewById<View>(it).visibility = View.GONE }

        // Larger, tinted close disc so it reads on the invite face.
        val density = resources.displayMetrics.density
        // Enlarged to a 34 dp square, with the invite background and icon tint.
        view.findViewById<ImageButton>(R.id.giftSheetClose).apply {
            val size = (34 * density).toInt()
            layoutParams = layoutParams.apply {
                width = size
                height = size
            }
            setBackgroundResource(R.drawable.bg_gift_invite_close)
            imageTintList = ColorStateList
                .valueOf(context.getColor(R.color.theme_gift_invite_close_icon))
        }

        // Null when the invite has no code; it then drops out of the badge, the content
        // description and the code row.
        val code = GiftInviteLogic.INSTANCE.code(card)

        val face = view.findViewById<GiftInviteFaceView>(R.id.giftInviteFace)
        face.visibility = View.VISIBLE
        val kicker = fillText(context, invited, goal, "invKick", R.string.gift_inv_kick)
        val headline = fillText(context, invited, goal, "invHead", R.string.gift_inv_head)
        // Once the invite is rewarded, the caption switches from the progress text to the done
        // text.
        val sub = if (GiftInviteLogic.INSTANCE.rewarded(card.invite)) {
            fillText(context, invited, goal, "invDone", R.string.gift_inv_done)
        } else {
            fillText(context, invited, goal, "invSub", R.string.gift_inv_sub)
        }
        // Locale.ROOT keeps uppercasing independent of the device locale, for example the Turkish
        // dotted and dotless i.
        face.eyebrow = kicker.uppercase(Locale.ROOT)
        face.headline = headline
        face.caption = sub
        face.progress = GiftInviteLogic.INSTANCE.barFraction(card.invite)
        face.badge = code
        // A screen reader hears the whole face, not "image".
        face.contentDescription = listOf(
            kicker,
            headline,
            sub,
            code,
        ).filterNotNull().joinToString(". ")
        // The face is drawn on a canvas; redraw with the new values.
        face.invalidate()

        // "How it works" under the face, filled with the live numbers too.
        view.findViewById<View>(R.id.giftInviteBlock).visibility = View.VISIBLE
        setFilledText(view.findViewById(R.id.giftInviteH), context, invited, goal, "invSheetH", R.string.gift_inv_sheet_h)
        // One of four texts by status; COUNT reuses the headline string rather than a dedicated
        // one.
        view.findViewById<TextView>(R.id.giftInviteStatus).text = when (GiftInviteLogic.INSTANCE.status(card.invite)) {
            GiftInviteLogic.Status.DONE -> fillText(context, invited, goal, "invStDone", R.string.gift_inv_st_done)
            GiftInviteLogic.Status.NOBODY -> fillText(context, invited, goal, "invSt0", R.string.gift_inv_st0)
            GiftInviteLogic.Status.ONE -> fillText(context, invited, goal, "invSt1", R.string.gift_inv_st1)
            GiftInviteLogic.Status.COUNT -> fillText(context, invited, goal, "invHead", R.string.gift_inv_head)
        }
        setFilledText(view.findViewById(R.id.giftInviteP), context, invited, goal, "invSheetP", R.string.gift_inv_sheet_p)

        // Code row; hidden when the invite carries no code.
        val codeRow = view.findViewById<View>(R.id.giftInviteCopy)
        // Hidden without a code; copyCode also returns early in that case.
        codeRow.visibility = if (code == null) View.GONE else View.VISIBLE
        codeRow.setOnClickListener { copyCode() }
        setFilledText(view.findViewById(R.id.giftInviteCopyText), context, invited, goal, "invCopy", R.string.gift_inv_copy)

        setFilledText(view.findViewById(R.id.giftInviteHow), context, invited, goal, "invHow", R.string.gift_inv_how)
        setFilledText(view.findViewById(R.id.giftInviteS1), context, invited, goal, "invS1", R.string.gift_inv_s1)
        setFilledText(view.findViewById(R.id.giftInviteS2), context, invited, goal, "invS2", R.string.gift_inv_s2)
        setFilledText(view.findViewById(R.id.giftInviteS3), context, invited, goal, "invS3", R.string.gift_inv_s3)

        // This button calls giveGift directly, skipping showGiveDialog, so it sends the current
        // language and sender fields: "en" and no name unless the dialog was used before.
        view.findViewById<com.google.android.material.button.MaterialButton>(R.id.giftInviteShare).apply {
            text = fillText(context, invited, goal, "invBtn", R.string.gift_invite_button)
            visibility = if (GiftInviteLogic.INSTANCE.canInvite(card)) View.VISIBLE else View.GONE
            setOnClickListener { giveGift() }
        }
    }

    /**
     * Shorthand for setting a TextView to the fillText result.
     */
    private fun setFilledText(
        view: TextView,
        context: Context,
        invited: Int,
        goal: Int,
        key: String,
        @StringRes resId: Int,
    ) {
        view.text = fillText(context, invited, goal, key, resId)
    }

    /**
     * Server-fed copy falling back to the bundled string, with the live
     * numbers filled in.
     */
    private fun fillText(context: Context, invited: Int, goal: Int, key: String, @StringRes resId: Int): String {
        // Example: invited 2 and goal 5 give {"n" to "2", "m" to "5"}; the map is passed to the
        // repository's text lookup, with the bundled string as fallback, and again to fill on the
        // returned text.
        val vars = mapOf("n" to invited.toString(), "m" to goal.toString())
        return GiftInviteLogic.INSTANCE.fill(GiftCardsRepository.text(key, context.getString(resId), vars), vars)
    }

    /**
     * Uses GiftInviteLogic.code for regular and invite cards alike; a detached fragment, no card,
     * no code or no clipboard each end the call silently.
     */
    private fun copyCode() {
        val ctx = context ?: return
        val code = GiftInviteLogic.INSTANCE.code(giftCard ?: return) ?: return
        val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        clipboard.setPrimaryClip(ClipData.newPlainText("Acme gift", code))
        Toast.makeText(
            ctx,
            resolveText(R.string.gift_code_copied, "codeCopied"),
            Toast.LENGTH_SHORT,
        ).show()
    }

    /**
     * The repository text for apiKey, with the bundled string as fallback; when the fragment is
     * detached, the fallback passed is an empty string.
     */
    fun resolveText(@StringRes resId: Int, apiKey: String): String {
        val bundled = context?.getString(resId).orEmpty()
        return GiftCardsRepository.text(apiKey, bundled)
    }

    /**
     * A null or blank message is replaced by the generic error text; nothing shows when detached.
     */
    fun showError(message: String?) {
        val ctx = context ?: return
        val text = message?.takeIf { it.isNotBlank() }
            ?: resolveText(R.string.gift_error_generic, "errorGeneric")
        Toast.makeText(ctx, text, Toast.LENGTH_LONG).show()
    }

    /**
     * "Give a gift": pick the recipient language (defaults to English),
     * an optional sender name, then the way to send it.
     */
    private fun showGiveDialog() {
        // Builds all dialog views in code on every call; only language, senderName and
        // senderNameOn carry state between calls.
        val ctx = context ?: return
        val density = resources.displayMetrics.density
        val pad = (24 * density).toInt()

        // Default to English regardless of device locale.
        language = "en"

        val label = TextView(ctx).apply {
            text = resolveText(R.string.gift_card_language, "chooseLanguage")
            setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_LabelLarge)
        }
        // Single selection with selection required keeps exactly one language checked at all
        // times.
        val toggle = MaterialButtonToggleGroup(ctx).apply {
            isSingleSelection = true
            isSelectionRequired = true
        }
        // Generated ids let the checked listener tell the buttons apart; it compares only against
        // ruId.
        val enId = View.generateViewId()
        val enBtn = MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
            id = enId
            text = getString(R.string.gift_card_language_en)
            isAllCaps = false
        }
        val ruId = View.generateViewId()
        val ruBtn = MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
            id = ruId
            text = getString(R.string.gift_card_language_ru)
            isAllCaps = false
        }
        // Zero width with weight 1 splits the row equally; each addView gets its own copy of these
        // params.
        val btnLp = LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f,
        )
        toggle.addView(enBtn, LinearLayout.LayoutParams(btnLp))
        toggle.addView(ruBtn, LinearLayout.LayoutParams(btnLp))
        toggle.check(enBtn.id)

        // Sender name: opt-in, anonymous by default.
        val senderSection = LayoutInflater.from(ctx)
            .inflate(R.layout.view_gift_sender_name, null, false)
        val senderSwitch = senderSection.findViewById<SwitchMaterial>(R.id.giftSenderSwitch)
        val senderLayout = senderSection.findViewById<TextInputLayout>(R.id.giftSenderLayout)
        val senderInput = senderSection.findViewById<TextInputEditText>(R.id.giftSenderInput)
        val senderHint = senderSection.findViewById<TextView>(R.id.giftSenderFallback)
        // Counts code points, so an emoji counts as one character.
        senderLayout.setLengthCounter { text -> text?.let { it.toString().codePointCount(0, it.length) } ?: 0 }
        // Explains the anonymous state right where it happens.
        val onSenderFallback = {
            senderHint.visibility =
                if (getSenderName() == null) View.VISIBLE else View.GONE
        }
        // Restores the previous name; the text watcher is added afterwards, so this setText does
        // not trigger it.
        senderInput.setText(senderName)
        senderInput.doAfterTextChanged {
            senderName = it?.toString().orEmpty()
            onSenderFallback()
        }
        // Field and switch start from senderNameOn; the change listener is attached after
        // isChecked is set, so it is not fired by that assignment.
        senderLayout.isVisible = senderNameOn
        senderSwitch.isChecked = senderNameOn
        senderSwitch.setOnCheckedChangeListener { _, checked ->
            senderNameOn = checked
            senderLayout.isVisible = checked
            onSenderFallback()
            if (checked) senderInput.requestFocus()
        }
        // Tapping the whole row toggles the switch.
        senderSection.findViewById<View>(R.id.giftSenderRow)
            .setOnClickListener { senderSwitch.performClick() }
        // Sets the hint for the initial state, before any typing or toggling.
        onSenderFallback()

        // Track the recipient language picked in the toggle.
        toggle.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (isChecked) {
                // Any checked id other than ruId maps to "en"; the initial check of enBtn happened
                // before this listener existed.
                language = if (checkedId == ruId) "ru" else "en"
                onSenderFallback()
            }
        }

        // Both send-way buttons run the same steps: commit the name, close the dialog, call
        // giveGift.
        val byEmail = resolveText(R.string.gift_give_by_email, "byEmail")
        val emailBtn = MaterialButton(ctx).apply {
            text = byEmail
            isAllCaps = false
        }
        val byTg = resolveText(R.string.gift_give_telegram, "byTelegram")
        val tgBtn = MaterialButton(ctx).apply {
            text = byTg
            isAllCaps = false
        }

        // gap adds each child at full width with a top margin in dp: label, toggle, sender
        // section, then the two send buttons.
        val container = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, (8 * density).toInt(), pad, 0)
            fun gap(view: View, top: Int) {
                val lp = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = (top * density).toInt() }
                addView(view, lp)
            }
            gap(label, 0)
            gap(toggle, 8)
            gap(senderSection, 20)
            gap(emailBtn, 20)
            gap(tgBtn, 8)
        }

        // The ScrollView lets the content scroll when the resized window leaves less room than it
        // needs.
        val choose = AlertDialog.Builder(ctx)
            .setTitle(resolveText(R.string.gift_give_choose_title, "chooseWay"))
            .setView(ScrollView(ctx).apply { addView(container) })
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        // The name field brings up the keyboard — resize the window so the
        // dialog shrinks above it instead of being covered.
        @Suppress("DEPRECATION")
        choose.window?.setSoftInputMode(
            android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
        )

        // Takes the typed sender name before the dialog goes away.
        val commitSender = {
            senderName = senderSection.findViewById<TextInputEditText>(R.id.giftSenderInput)
                .text?.toString().orEmpty()
        }
        // The name is committed before dismissal; senderNameOn already follows the switch through
        // its listener.
        emailBtn.setOnClickListener {
            commitSender()
            choose.dismiss()
            giveGift()
        }
        tgBtn.setOnClickListener {
            commitSender()
            choose.dismiss()
            giveGift()
        }

        choose.show()
    }

    /** The trimmed sender name, or null when the toggle is off/blank. */
    fun getSenderName(): String? =
        senderName.trim().takeIf { it.isNotEmpty() && senderNameOn }

    /**
     * Needs a card id and a stored token; a missing token shows the generic error and sends
     * nothing. lang and from are read before launch, so the request uses the values picked at call
     * time.
     */
    private fun giveGift() {
        val giftId = giftCard?.id ?: return
        val token = SecureAuthStore.getToken()
        if (token.isNullOrBlank()) {
            showError(null)
            return
        }
        val lang = language
        val from = getSenderName()
        setBusy(true)
        lifecycleScope.launch {
            try {
                val result = ApiService.shareGiftCard(giftId, emptyList(), lang, null, from, token)
                // Runs before the busy state clears; refreshCard swallows its own fetch errors, so
                // a failed reload does not stop the share. A null shareText is sent as an empty
                // string.
                refreshCard()
                setBusy(false)
                shareGiftCard(giftId, result.shareText.orEmpty(), result.title, null, lang, from)
            } catch (e: Exception) {
                // Any exception from the share request or the steps after it clears the busy state
                // and shows the exception message, or the generic text when the message is blank.
                setBusy(false)
                showError(e.message)
            }
        }
    }

    /**
     * Redeems the card's own code field, not GiftInviteLogic.code; a blank code or missing token
     * stops before any request.
     */
    private fun activateCode() {
        val code = giftCard?.code?.takeIf { it.isNotBlank() } ?: return
        val token = SecureAuthStore.getToken()
        if (token.isNullOrBlank()) {
            showError(null)
            return
        }
        setBusy(true)
        lifecycleScope.launch {
            try {
                ApiService.redeemGiftCard(token, code)
                setBusy(false)
                // onRedeemed shows the success toast and closes the sheet.
                onRedeemed()
            } catch (e: Exception) {
                setBusy(false)
                showError(e.message)
            }
        }
    }

    /**
     * The success toast appears before the sheet closes; without a context nothing happens, not
     * even dismissal.
     */
    fun onRedeemed() {
        val ctx = context ?: return
        // Only the application context goes into the coroutine, so the work does not hold on to
        // the fragment's context.
        val appContext = ctx.applicationContext
        ToastHelper.makeText(Toast.LENGTH_LONG, ctx, getString(R.string.gift_redeem_success)).show()
        // Outlives the sheet, which closes right away.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            refreshGiftRedeemState(appContext)
        }
        dismiss()
    }

    /** Reloads the card from the API and re-renders the sheet with it. */
    private suspend fun refreshCard() {
        // A missing id or token, a failed fetch or a null card leaves the current card and view as
        // they are.
        val giftId = giftCard?.id ?: return
        val token = SecureAuthStore.getToken() ?: return
        val fresh = try {
            ApiService.getGiftCard(giftId, language, getSenderName(), token).card
        } catch (e: Exception) {
            null
        }
        if (fresh != null) {
            // The repository is updated first, so a later lookup by this id in onViewCreated
            // returns the fresh copy; when the view is gone, only the data changes.
            GiftCardsRepository.update(fresh)
            giftCard = fresh
            view?.let { bindCard(it, fresh) }
        }
    }

    private fun shareGiftCard(
        giftId: String,
        text: String,
        subject: String?,
        imageUri: Uri?,
        language: String,
        senderName: String?,
    ) {
        // Needs the hosting activity to start the chooser; when detached, nothing is shared.
        val ctx = activity ?: return

        val send = Intent(Intent.ACTION_SEND).apply {
            putExtra(Intent.EXTRA_TEXT, text)
            if (!subject.isNullOrBlank()) {
                putExtra(Intent.EXTRA_SUBJECT, subject)
            }
            if (imageUri != null) {
                type = "image/*"
                putExtra(Intent.EXTRA_STREAM, imageUri)
                clipData = ClipData.newRawUri(null, imageUri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } else {
                type = "text/plain"
            }
        }
        // The receiver learns which target was chosen, with what it needs
        // to continue the gift in the background.
        val chosen = Intent(ctx, GiftShareChosenReceiver::class.java)
            .putExtra("gift_card_id", giftId)
            .putExtra("gift_card_lang", language)
            .putExtra("gift_sender_name", senderName)
        // The request code comes from the gift id, so sharing the same gift again reuses its
        // PendingIntent and FLAG_UPDATE_CURRENT replaces the extras. On Android 12 and later the
        // intent must be mutable so the chooser can add the chosen component to it.
        val callback = PendingIntent.getBroadcast(
            ctx,
            giftId.hashCode(),
            chosen,
            PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0,
        )

        // The sheet closes only after the chooser started; on failure it logs, shows the generic
        // error and stays open.
        try {
            ctx.startActivity(
                Intent.createChooser(send, getString(R.string.gift_share_chooser), callback.intentSender),
            )
            dismiss()
        } catch (e: Exception) {
            Log.w("GiftCardSheet", "share chooser failed: ${e.message}")
            showError(null)
        }
    }

    /**
     * Toggles all three action buttons, visible or not, plus the progress bar; it does nothing
     * once the view is gone.
     */
    fun setBusy(busy: Boolean) {
        val v = view ?: return
        v.findViewById<com.google.android.material.button.MaterialButton>(R.id.giftSheetGive)
            .isEnabled = !busy
        v.findViewById<com.google.android.material.button.MaterialButton>(R.id.giftSheetActivateSelf)
            .isEnabled = !busy
        v.findViewById<com.google.android.material.button.MaterialButton>(R.id.giftInviteShare)
            .isEnabled = !busy
        v.findViewById<ProgressBar>(R.id.giftSheetProgress)
            .visibility = if (busy) View.VISIBLE else View.GONE
    }

    companion object {
        private const val ARG_CARD_JSON = "card_json"

        /**
         * One shared Gson instance serializes cards in show and parses them in onViewCreated.
         */
        private val gson = Gson()

        /** Opens the sheet for [card]; the card travels as JSON in the arguments. */
        fun show(fm: androidx.fragment.app.FragmentManager, card: GiftCard, tag: String?) {
            // The whole card is serialized into the arguments, so the sheet can rebuild it after
            // recreation; a null tag becomes "gift_card".
            val sheet = GiftCardBottomSheet()
            sheet.arguments = Bundle().apply { putString(ARG_CARD_JSON, gson.toJson(card)) }
            sheet.show(fm, tag ?: "gift_card")
        }

        /**
         * The first non-blank image: the card face's own, then the card
         * image, then the tile image.
         */
        fun pickImageUrl(card: GiftCard): String? =
            listOf(card.card?.imageUrl, card.imageUrl, card.tileImageUrl)
                .firstOrNull { !it.isNullOrBlank() }
    }
}
