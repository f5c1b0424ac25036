package app.core

import android.content.Context
import android.widget.Toast

/** Short toasts from a string resource or text; the duration-first forms take the Toast length. */
object ToastHelper {
    @JvmStatic fun show(context: Context, resId: Int) = Toast.makeText(context, resId, Toast.LENGTH_SHORT).show()
    @JvmStatic fun show(context: Context, text: CharSequence) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    @JvmStatic fun show(duration: Int, context: Context, text: CharSequence) = Toast.makeText(context, text, duration).show()
    @JvmStatic fun showToast(context: Context, resId: Int) = show(context, resId)
    @JvmStatic fun showToast(duration: Int, context: Context, text: CharSequence) = show(duration, context, text)
    @JvmStatic fun showMessage(context: Context, resId: Int) = show(context, resId)
    @JvmStatic fun showResId(context: Context, resId: Int) = show(context, resId)
    /** These four build the toast; the caller shows it. */
    @JvmStatic fun makeText(duration: Int, context: Context, text: CharSequence): Toast = Toast.makeText(context, text, duration)
    @JvmStatic fun makeToast(duration: Int, context: Context, text: CharSequence) = makeText(duration, context, text)
    @JvmStatic fun error(duration: Int, context: Context, text: CharSequence) = makeText(duration, context, text)
    @JvmStatic fun success(duration: Int, context: Context, text: CharSequence) = makeText(duration, context, text)
}

/** Short toast of a string resource. */
fun Context.toast(resId: Int) = ToastHelper.show(this, resId)
