package app.core

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.GiftCard
import com.dalrinia.vpn.subscription.RailAction
import com.dalrinia.vpn.subscription.RailTile

/**
 * One card of a home rail: a gift tile ([gift]), a remote image tile ([carousel]) or, without
 * either, an alert card drawn from the resources and texts.
 */
data class HomeCardModel(
    @StringRes val titleRes: Int,
    @StringRes val subtitleRes: Int,
    @DrawableRes val iconRes: Int,
    @ColorRes val tintRes: Int,
    val id: String,
    val titleText: CharSequence? = null,
    val subtitleText: CharSequence? = null,
    val imageUrl: String? = null,
    @DrawableRes val chevronRes: Int = R.drawable.ic_placeholder,
    val style: AlertCardStyle = AlertCardStyle.SOLID,
    val action: RailAction? = null,
    val carousel: RailTile? = null,
    val gift: GiftCard? = null,
)

/** Look of an alert card: tinted outline on the card colour, or filled with the tint. */
enum class AlertCardStyle { OUTLINE, SOLID }
