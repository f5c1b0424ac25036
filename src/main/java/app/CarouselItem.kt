package app

import com.dalrinia.vpn.subscription.CarouselTile

/** One card of the connect tab's upsell carousel (server cards); a tap hands it to the card sheet. */
data class CarouselItem(
    val titleRes: Int,
    val subtitleRes: Int,
    val iconRes: Int,
    val iconTintRes: Int,
    val id: String,
    val title: String,
    val body: String,
    val imageUrl: String?,
    val ctaLabel: String?,
    val ctaAction: String?,
    val ctaValue: String?,
    val tile: CarouselTile?,
)
