package app.core

import android.util.Log

object LogUtils {
    /** Logs msg followed by the error's message at error level under tag. */
    @JvmStatic fun error(e: Throwable, msg: String, tag: String) {
        Log.e(tag, msg + e.message, e)
    }
}
