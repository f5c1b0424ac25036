package app.core

import android.content.Context
import android.content.res.Configuration
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.RailTile

/** Turns remote rail tiles into home cards. */
object CardMapper {
    /** Card look for the current theme: outlined cards at night, filled ones by day. */
    fun theme(context: Context): AlertCardStyle =
        if (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES)
            AlertCardStyle.OUTLINE else AlertCardStyle.SOLID

    /** Tiles without an image are dropped; ids are prefixed with the rail so rails don't collide. */
    fun mapRail(tiles: List<RailTile>?, style: AlertCardStyle, rail: String): List<HomeCardModel> =
        tiles.orEmpty().filter { !it.imageUrl.isNullOrBlank() }.mapIndexed { i, tile ->
            HomeCardModel(
                titleRes = R.string.app_name,
                subtitleRes = R.string.app_name,
                iconRes = R.drawable.ic_placeholder,
                tintRes = R.color.theme_fg,
                id = "$rail:${tile.id ?: i}",
                titleText = "",
                subtitleText = "",
                imageUrl = tile.imageUrl,
                style = style,
                action = tile.action,
                carousel = tile,
            )
        }
}
