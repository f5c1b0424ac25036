package app.core

import android.util.Log
import com.dalrinia.vpn.subscription.ApiService
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import okhttp3.Request
import okhttp3.Response

/** Logging and string helpers: each log call writes prefix + detail under a tag. */
object LogHelper {
    @JvmStatic fun logError(e: Throwable, prefix: String, tag: String) { Log.e(tag, prefix + e.message, e) }
    @JvmStatic fun logFailure(e: Throwable, prefix: String, tag: String) { Log.w(tag, prefix + e.message) }
    @JvmStatic fun logException(e: Throwable, prefix: String, tag: String) { Log.w(tag, prefix + e.message, e) }
    @JvmStatic fun log(e: Throwable, prefix: String, tag: String) { Log.w(tag, prefix + e.message) }
    @JvmStatic fun warn(e: Throwable, prefix: String, tag: String) { Log.w(tag, prefix + e.message) }
    @JvmStatic fun warn(prefix: String, value: String?, suffix: String, tag: String) { Log.w(tag, prefix + value + suffix) }
    @JvmStatic fun v(prefix: String, value: String?, tag: String) { Log.v(tag, prefix + value) }
    @JvmStatic fun logPrefixed(prefix: String, value: String?, tag: String) { Log.w(tag, prefix + value) }
    @JvmStatic fun logWithDetail(prefix: String, value: String?, tag: String) { Log.w(tag, prefix + value) }

    @JvmStatic fun concat(a: String?, b: String?): String = a + b
    @JvmStatic fun joinIndexed(i: Int, prefix: String, suffix: String): String = prefix + i + suffix

    /** Builder for base + path. */
    @JvmStatic fun requestBuilder(base: String, path: String, builder: Request.Builder): Request.Builder = builder.url(base + path)
    @JvmStatic fun urlBuilder(base: String, path: String, builder: Request.Builder): Request.Builder = builder.url(base + path)

    /** Runs [request] on the API client. */
    @JvmStatic fun execute(api: ApiService, request: Request): Response =
        FirebasePerfOkHttpClient.execute(api.getClient().newCall(request))

    @JvmStatic fun isInstantAppApi(): Boolean = android.os.Build.VERSION.SDK_INT >= 26

    /** The values 1..[count] of an enum kept as ints (0 stands for none). */
    @JvmStatic fun values(count: Int): IntArray = IntArray(count) { it + 1 }
}
