package app.core

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalrinia.vpn.site.R
import com.google.android.material.card.MaterialCardView

/** Holder of layout item_home_alert_card. */
internal class AlertCardHolder(view: View, val onCardClicked: (HomeCardModel) -> Any?) : RecyclerView.ViewHolder(view) {
    val cardView: MaterialCardView = view as MaterialCardView
    val iconView: ImageView = view.findViewById(R.id.ivAlertIcon)
    val titleView: TextView = view.findViewById(R.id.tvAlertTitle)
    val subtitleView: TextView = view.findViewById(R.id.tvAlertSubtitle)
    val chevronView: ImageView = view.findViewById(R.id.ivAlertChevron)
}
