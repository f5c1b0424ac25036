package app.core

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Base64
import android.view.View
import androidx.viewbinding.ViewBindings
import java.util.UUID

/** Config import helpers: base64 text, ids, clipboard, subscription URL checks. */
object Utils {
    /** Base64 (standard or URL-safe, padding optional) to text; "" when [text] is not base64. */
    @JvmStatic fun decode(text: String?): String {
        if (text.isNullOrEmpty()) return ""
        val t = text.trim().replace("\n", "").replace("\r", "")
        for (flags in intArrayOf(Base64.NO_WRAP, Base64.NO_WRAP or Base64.URL_SAFE)) {
            try { return String(Base64.decode(t, flags), Charsets.UTF_8) } catch (e: Exception) { }
        }
        return ""
    }

    @JvmStatic fun getUuid(): String = UUID.randomUUID().toString().replace("-", "")

    @JvmStatic fun setClipboard(context: Context, content: String) {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText(null, content))
    }

    /** An http(s) URL. */
    @JvmStatic fun isValidSubUrl(value: String?): Boolean {
        if (value.isNullOrBlank()) return false
        return value.startsWith("https://", true) || value.startsWith("http://", true)
    }

    /** Escapes the characters java.net.URI refuses in share links. */
    @JvmStatic fun fixIllegalUrl(str: String): String = str.replace(" ", "%20").replace("|", "%7C")

    @JvmStatic fun <T : View> findChildViewById(root: View, id: Int): T? = ViewBindings.findChildViewById(root, id)
}
