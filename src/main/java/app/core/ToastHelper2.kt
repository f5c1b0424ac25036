package app.core

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.dalrinia.vpn.site.R

/**
 * Toasts that the caller shows itself (`.show()`): plain ones, and coloured ones with an icon for
 * success and error. The duration comes first, as in [ToastHelper].
 */
object ToastHelper2 {
    @JvmStatic fun makeText(duration: Int, context: Context, text: CharSequence): Toast = Toast.makeText(context, text, duration)
    @JvmStatic fun make(duration: Int, context: Context, text: CharSequence): Toast = makeText(duration, context, text)

    @JvmStatic fun success(duration: Int, context: Context, text: CharSequence): Toast =
        custom(context, text, ContextCompat.getDrawable(context, R.drawable.ic_check_white_24dp), context.getColor(R.color.successColor),
            context.getColor(R.color.defaultTextColor), duration, true)
    @JvmStatic fun successToast(duration: Int, context: Context, text: CharSequence): Toast = success(duration, context, text)

    @JvmStatic fun error(duration: Int, context: Context, text: CharSequence): Toast =
        custom(context, text, ContextCompat.getDrawable(context, R.drawable.ic_info_outline_white_24dp), context.getColor(R.color.colorError),
            context.getColor(R.color.defaultTextColor), duration, true)
    @JvmStatic fun errorToast(duration: Int, context: Context, text: CharSequence): Toast = error(duration, context, text)

    /** A toast on a rounded [tint] background, with [icon] before the text when [withIcon]. */
    @JvmStatic fun custom(context: Context, text: CharSequence, icon: Drawable?, tint: Int, textColor: Int, duration: Int, withIcon: Boolean): Toast {
        val pad = (12 * context.resources.displayMetrics.density).toInt()
        val view = TextView(context).apply {
            this.text = text
            setTextColor(textColor)
            gravity = Gravity.CENTER_VERTICAL
            setPadding(pad * 2, pad, pad * 2, pad)
            compoundDrawablePadding = pad
            if (withIcon) setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null)
            background = GradientDrawable().apply { setColor(tint); cornerRadius = pad * 2f }
        }
        @Suppress("DEPRECATION")
        return Toast(context).apply { this.duration = duration; this.view = view }
    }
}
