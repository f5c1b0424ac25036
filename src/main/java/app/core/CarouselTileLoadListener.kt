package app.core

import android.graphics.drawable.Drawable
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/** Reports a carousel tile whose image failed to load, so the rail shows it as an alert card. */
internal class CarouselTileLoadListener(
    val card: HomeCardModel,
    val holder: GiftCardViewHolder2,
    val imageUrl: String,
) : RequestListener<Drawable> {
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
        // Posted: the adapter must not change while Glide is inside a bind.
        holder.itemView.post { holder.cardActions.invoke(imageUrl) }
        // false lets Glide still set the error drawable.
        return false
    }

    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean) = false
}
