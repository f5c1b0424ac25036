/*
 * Binds a list of HomeCardModel items to three kinds of cards: gift cards, carousel image tiles
 * and alert cards. getItemViewType picks the kind for each item, reading the shared
 * tileLoadedTimes map so that a carousel tile whose image URL was recorded there is shown as an
 * alert card unless it has an action. onBindViewHolder first sizes each item's width from the
 * recyclerView's height and the tile's aspect ratio, then fills the views for that kind and routes
 * clicks to callbacks through ClickDispatcher2. submitItems replaces the list and prunes old
 * failure records, while onTileFailed adds a record and rebinds everything so the item's view type
 * can change.
 */
package app.core

import android.content.res.ColorStateList
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalrinia.vpn.handler.GiftCardsRepository
import com.dalrinia.vpn.handler.GiftInviteLogic
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.GiftCard
import com.dalrinia.vpn.subscription.GiftTile
import com.bumptech.glide.Glide
import com.bumptech.glide.signature.ObjectKey
import androidx.core.graphics.ColorUtils
import com.google.android.material.card.MaterialCardView

/**
 * Home card rail showing gift tiles, carousel image tiles and alert cards.
 */
class HomeCardAdapter(val callbacks: (HomeCardModel) -> Any?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Backing list, replaced wholesale by submitItems; any direct change to it needs refresh()
     * afterwards, since nothing here notifies finer-grained changes.
     */
    val items = ArrayList<HomeCardModel>()
    /** Carousel image URLs that failed to load, with the time of the failure. */
    @JvmField val tileLoadedTimes = HashMap<String?, Long>()
    /**
     * Must be set by the owner: while null, onBindViewHolder skips width sizing and items keep the
     * width from their inflated layout.
     */
    var recyclerView: RecyclerView? = null

    override fun getItemCount() = items.size
    /**
     * Order matters: an item with a gift is always a gift card even if it also has a carousel. A
     * carousel item with no action whose imageUrl is a key in tileLoadedTimes becomes an alert
     * card, as does any item with neither gift nor carousel.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            items[position].gift != null -> VIEW_TYPE_GIFT
            // A carousel tile whose image failed recently falls back to the alert card, unless it has an action.
            items[position].carousel != null && (items[position].action != null || !tileLoadedTimes.containsKey(items[position].carousel?.imageUrl)) -> VIEW_TYPE_CAROUSEL
            else -> VIEW_TYPE_ALERT
        }
    }

    /**
     * Gift and carousel cards inflate the same layout but use different holders; only the carousel
     * holder receives onTileFailed.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            VIEW_TYPE_GIFT -> {
                val view = inflater.inflate(R.layout.item_home_gift_card, parent, false)
                GiftCardViewHolder(view, callbacks)
            }
            VIEW_TYPE_CAROUSEL -> {
                val view = inflater.inflate(R.layout.item_home_gift_card, parent, false)
                GiftCardViewHolder2(view, callbacks, ::onTileFailed)
            }
            else -> {
                val view = inflater.inflate(R.layout.item_home_alert_card, parent, false)
                AlertCardHolder(view, callbacks)
            }
        }
    }

    /**
     * Width example: density 2, recycler height 360 px, aspect ratio 1.5 gives 180 dp × 1.5 = 270
     * dp, 540 px, plus 16 px = 556 px. Without a usable ratio or height, with widthPixels 1080:
     * max(440, 842) = 842 px, plus 16 = 858 px.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        recyclerView?.let { rv ->
            val density: Float = holder.itemView.resources.displayMetrics.density
            val parentW: Int = holder.itemView.resources.displayMetrics.widthPixels
            // A positive fixed layout height wins; MATCH_PARENT and WRAP_CONTENT are negative and
            // fall through to the measured height, which is 0 before the first layout and forces
            // the fallback width.
            val itemContentSlop: Float = run {
                val rvh2 = rv.layoutParams?.height ?: -1
                if (rvh2 > 0) rvh2.toFloat() else rv.height.toFloat()
            }
            val gift: GiftCard? = items[position].gift
            val tile: GiftTile? = gift?.tile
            // The carousel half repeats the getItemViewType condition, so a failed carousel shown
            // as an alert card gets the fallback width rather than its image ratio.
            val ar = (if (gift != null && tile != null) tile.aspectRatio else null)
                ?: (if (items[position].carousel != null && (items[position].action != null || !tileLoadedTimes.containsKey(items[position].carousel?.imageUrl))) items[position].carousel?.aspectRatio else null)
            // Ratios at or outside the open range 0.3 to 5.0, for example 0.2 or 6.0, are dropped
            // and the fallback width is used.
            val rowAr = ar?.takeIf { it > 0.3 && it < 5.0 }?.toFloat()
            val targetTileW = if (rowAr != null && itemContentSlop > 0f)
                Math.round(Math.round(rowAr * (itemContentSlop / density)) * density)  // fit viewport height, rounded to whole dp
            else
                Math.max(Math.round(220f * density), Math.round(parentW * 0.78f))
            // Every item gets 8 dp on top of the tile width.
            val totalW = targetTileW + Math.round(8f * density)
            val lp = holder.itemView.layoutParams
            // Layout params are only reassigned when the width actually changes, because setting
            // them requests a new layout.
            if (lp != null && lp.width != totalW) {
                lp.width = totalW
                holder.itemView.layoutParams = lp
            }
        }
        when (holder) {
            is GiftCardViewHolder -> {
                val card = items[position]
                val cardView: View = holder.card
                val titleText: TextView = holder.statusText
                val actionText: TextView = holder.inviteBtn
                val progress = holder.inviteProgress
                val giftCardView = holder.itemView
                val imageView: ImageView = holder.image
                val gift = card.gift ?: return
                holder.bound = gift
                val resources = giftCardView.resources
                val tileCreative: GiftTile? = gift.tile
                // When true, the status line shows only the tile's status text; if that is blank
                // the line is hidden and the shared and expiry branches are never reached.
                val hasCreative = tileCreative != null && (tileCreative.aspectRatio != null || tileCreative.statusBox != null)
                // First non-blank image: tile creative, then tile image, then gift image.
                val tileUrl = listOf(
                    tileCreative?.imageUrl,
                    gift.tileImageUrl,
                    gift.imageUrl,
                ).firstNotNullOfOrNull { it?.takeIf(String::isNotBlank) }
                // The signature ties cached images to the current layout version.
                val request = Glide.with(imageView)
                if (!tileUrl.isNullOrBlank()) {
                    request.load(tileUrl)
                        .signature(ObjectKey("gift-v" + GiftCardsRepository.layoutVersion()))
                        .placeholder(R.drawable.bg_gift_tile)
                        .error(R.drawable.bg_gift_tile)
                        .into(imageView)
                } else {
                    // Clearing cancels any pending load, so a recycled view cannot later receive
                    // the previous item's image.
                    request.clear(imageView)
                    imageView.setImageResource(R.drawable.bg_gift_tile)
                }
                // Status line: invite progress, tile status, sharing, expiry, else the title.
                val days = GiftCardsRepository.daysLeft(gift)
                val isInvite = GiftInviteLogic.INSTANCE.isInvite(gift.kind)
                val invited = GiftInviteLogic.INSTANCE.invited(gift.invite)
                val goal = GiftInviteLogic.INSTANCE.goal(gift.invite)
                val serverStatus = tileCreative?.statusText?.takeIf { it.isNotBlank() }
                // Example: an invite gift without tile status text, with invited 2 and goal 5,
                // gets the invHead text with n=2 and m=5 filled in.
                val text: String? = when {
                    isInvite && serverStatus != null -> serverStatus
                    isInvite -> {
                        val invVars = mapOf("n" to invited.toString(), "m" to goal.toString())
                        GiftInviteLogic.INSTANCE.fill(
                            GiftCardsRepository.text("invHead", giftCardView.context.getString(R.string.gift_inv_head), invVars),
                            invVars,
                        )
                    }
                    hasCreative -> serverStatus
                    gift.isShared() -> GiftCardsRepository.text("tileShared", resources.getString(R.string.gift_tile_shared))
                    // Text supplied by the repository takes priority over the bundled plural; the
                    // empty string is only its default.
                    days != null && days > 0 && GiftCardsRepository.hasText("tileExpires") ->
                        GiftCardsRepository.text("tileExpires", "", mapOf("days" to days.toString()))
                    days != null && days > 0 -> resources.getQuantityString(
                        R.plurals.gift_tile_expires_in_days,
                        days,
                        days,
                    )
                    // With 0 days left, "expires today" shows only while isLive holds; otherwise
                    // the title is used.
                    days != null && days == 0 && GiftCardsRepository.isLive(gift) -> resources.getString(R.string.gift_expires_today)
                    else -> gift.title?.takeIf { it.isNotBlank() } ?: resources.getString(R.string.gift_tile_default_title)
                }
                titleText.text = text ?: ""
                titleText.visibility = if (text.isNullOrBlank()) android.view.View.GONE else android.view.View.VISIBLE
                val barFraction = if (isInvite) GiftInviteLogic.INSTANCE.barFraction(gift.invite) else null
                progress.visibility = if (barFraction == null) android.view.View.GONE else android.view.View.VISIBLE
                // Example: barFraction 0.4 and max 100 give 40; when null the bar is hidden and
                // set to 0.
                progress.progress = ((barFraction ?: 0f) * progress.max).toInt()
                // The invite button appears only for invite gifts that canInvite allows; all other
                // gifts hide it.
                if (isInvite && GiftInviteLogic.INSTANCE.canInvite(gift)) {
                    val invVars = mapOf("n" to invited.toString(), "m" to goal.toString())
                    actionText.text = GiftInviteLogic.INSTANCE.fill(
                        GiftCardsRepository.text("invBtn", giftCardView.context.getString(R.string.gift_invite_button), invVars),
                        invVars,
                    )
                    actionText.visibility = android.view.View.VISIBLE
                } else {
                    actionText.visibility = android.view.View.GONE
                }
                val title = gift.title?.takeIf { it.isNotBlank() }
                    ?: resources.getString(R.string.gift_tile_default_title)
                val reward = GiftCardViewHolder.premiumDaysText(resources, gift.premiumDays)
                // A null reward or status is dropped; in the title fallback branch the title
                // appears twice.
                cardView.contentDescription = listOfNotNull(title, reward, text).joinToString(". ")
                cardView.setOnClickListener(ClickDispatcher2(holder, 5, card))
                holder.applyAspectRatio()
            }
            is GiftCardViewHolder2 -> {
                val card = items[position]
                val cardView: View = holder.cardView
                val imageView: ImageView = holder.artView
                val carousel = card.carousel ?: return
                // A carousel without an image URL shows the placeholder background instead.
                val imageUrl = carousel.imageUrl
                // Set before the image load so the holder's sizing uses this item's ratio.
                holder.aspectRatio = carousel.aspectRatio?.toFloat()
                if (imageUrl != null) {
                    Glide.with(imageView).load(imageUrl)
                        .placeholder(R.drawable.bg_gift_tile)
                        .error(R.drawable.bg_gift_tile)
                        .listener(CarouselTileLoadListener(card, holder, imageUrl))
                        .into(imageView)
                } else {
                    Glide.with(imageView).clear(imageView)
                    imageView.setImageResource(R.drawable.bg_gift_tile)
                }
                val resources = holder.itemView.resources
                // When titleText or subtitleText is null, the matching resource id must be valid
                // or getString throws.
                val title: CharSequence = card.titleText ?: resources.getString(card.titleRes)
                val subtitle: CharSequence = card.subtitleText ?: resources.getString(card.subtitleRes)
                // Blank title or subtitle pieces are filtered out, so an empty description is
                // possible.
                cardView.contentDescription = listOfNotNull(title, subtitle).filter { !it.isBlank() }.joinToString(". ")
                cardView.setOnClickListener(ClickDispatcher2(holder, 6, card))
                holder.updateCardSize()
            }
            is AlertCardHolder -> {
                val card = items[position]
                val cardView: MaterialCardView = holder.cardView
                val subtitleText: TextView = holder.subtitleView
                val titleText: TextView = holder.titleView
                val imageView: ImageView = holder.iconView
                val chevron: ImageView = holder.chevronView
                val icon = card.iconRes
                val context = holder.itemView.context
                // The tint colour becomes the stroke and icon tint in OUTLINE style and the card
                // background in SOLID style.
                val color = context.getColor(card.tintRes)
                // A remote icon uses the local icon as placeholder and error image.
                val iconUrl = card.imageUrl
                if (iconUrl != null) {
                    // Remote icons keep their own colours.
                    imageView.imageTintList = null
                    Glide.with(imageView).load(iconUrl).placeholder(icon).error(icon).into(imageView)
                } else {
                    imageView.setImageResource(icon)
                }
                chevron.setImageResource(card.chevronRes)
                // Explicit text overrides the resource id; the same holds for the subtitle below.
                card.titleText?.let { titleText.text = it } ?: titleText.setText(card.titleRes)
                card.subtitleText?.let { subtitleText.text = it } ?: subtitleText.setText(card.subtitleRes)
                cardView.setOnClickListener(ClickDispatcher2(holder, 7, card))
                when (card.style) {
                    AlertCardStyle.OUTLINE -> {
                        cardView.setCardBackgroundColor(context.getColor(R.color.home_card_outline_bg))
                        // 1 dp rounded to pixels, e.g. density 2.75 gives 3.25, truncated to 3 px.
                        cardView.strokeWidth = (1f * holder.itemView.resources.displayMetrics.density + 0.5f).toInt()
                        // Alpha 0x3F is 63 of 255, about 25 percent of the tint colour.
                        cardView.setStrokeColor(ColorUtils.setAlphaComponent(color, 0x3F))
                        imageView.imageTintList = ColorStateList.valueOf(color)
                        chevron.imageTintList = ColorStateList.valueOf(context.getColor(R.color.home_card_chevron_outline))
                        titleText.setTextColor(context.getColor(R.color.theme_fg))
                        subtitleText.setTextColor(context.getColor(R.color.home_card_subtitle_outline))
                    }
                    AlertCardStyle.SOLID -> {
                        cardView.setCardBackgroundColor(color)
                        cardView.strokeWidth = 0
                        imageView.imageTintList = ColorStateList.valueOf(holder.itemView.context.getColor(R.color.theme_on_accent))
                        // Alphas 0xBF (191) and 0xCC (204) give roughly 75 and 80 percent opacity
                        // for the chevron and subtitle.
                        chevron.imageTintList = ColorStateList.valueOf(ColorUtils.setAlphaComponent(holder.itemView.context.getColor(R.color.theme_on_accent), 0xBF))
                        titleText.setTextColor(holder.itemView.context.getColor(R.color.theme_on_accent))
                        subtitleText.setTextColor(ColorUtils.setAlphaComponent(holder.itemView.context.getColor(R.color.theme_on_accent), 0xCC))
                    }
                }
                // Both style branches set an icon tint, so it is cleared again here for remote
                // icons.
                if (iconUrl != null) imageView.imageTintList = null
            }
        }
    }

    /**
     * Full rebind of every item, which also recomputes view types from tileLoadedTimes.
     */
    fun refresh() = notifyDataSetChanged()

    /**
     * Records are pruned only here, so a failed URL stays excluded from the carousel kind until a
     * later submission finds it more than 60 seconds old.
     */
    fun submitItems(list: List<HomeCardModel>) {
        val now = SystemClock.elapsedRealtime()
        // Drop entries older than 60 seconds
        val iter = tileLoadedTimes.iterator()
        while (iter.hasNext()) {
            val entry = iter.next()
            // Example: a failure at 10_000 ms is removed at 75_000 (65_000 > 60_000) but kept at
            // 70_000, where the difference is exactly 60_000.
            if (now - entry.value > 60_000L) iter.remove()
        }
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Records the failure time and, if any item uses that URL, rebinds everything so
     * getItemViewType turns it into an alert card unless it has an action.
     */
    private fun onTileFailed(imageUrl: String) {
        tileLoadedTimes[imageUrl] = SystemClock.elapsedRealtime()
        val position = items.indexOfFirst {
            it.carousel?.imageUrl == imageUrl
        }
        if (position >= 0) {
            notifyDataSetChanged()
        }
    }

    companion object {
        const val VIEW_TYPE_GIFT = 1
        /**
         * ALERT is 0, and getItemViewType also returns it for items with neither a gift nor a
         * carousel.
         */
        const val VIEW_TYPE_ALERT = 0
        const val VIEW_TYPE_CAROUSEL = 2
    }
}
