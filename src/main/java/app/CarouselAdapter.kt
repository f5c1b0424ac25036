package app

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dalrinia.vpn.site.R

/** The connect tab's upsell carousel: one alert-style card per [CarouselItem]; a tap hands the item to [onClick]. */
class CarouselAdapter(private val onClick: (Any?) -> Unit) : RecyclerView.Adapter<CarouselAdapter.Holder>() {
    val items = ArrayList<CarouselItem>()

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.ivAlertIcon)
        val title: TextView = view.findViewById(R.id.tvAlertTitle)
        val subtitle: TextView = view.findViewById(R.id.tvAlertSubtitle)
    }

    /** Replaces the whole list. */
    fun submitItems(list: List<CarouselItem>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_home_alert_card, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        val ctx = holder.itemView.context
        holder.title.text = item.title.ifEmpty { ctx.getString(item.titleRes) }
        holder.subtitle.text = item.body.ifEmpty { ctx.getString(item.subtitleRes) }
        val url = item.tile?.imageUrl ?: item.imageUrl
        if (url.isNullOrBlank()) {
            Glide.with(holder.icon).clear(holder.icon)
            holder.icon.setImageResource(item.iconRes)
            holder.icon.imageTintList = ColorStateList.valueOf(ctx.getColor(item.iconTintRes))
        } else {
            holder.icon.imageTintList = null
            Glide.with(holder.icon).load(url).error(item.iconRes).into(holder.icon)
        }
        holder.itemView.setOnClickListener { onClick(item) }
    }
}
