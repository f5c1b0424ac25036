/*
 * Checks whether one API host is reachable by sending a HEAD request for the sdk-config path on
 * that host, and sends the host into a producer channel when any response arrives. The OkHttp
 * callback is bridged into a cancellable suspension, and both the client and the pinning tag come
 * from ApiHostFailoverInterceptor for that host.
 */
package app.core

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

class SdkConfigCheckTask(host: String, client: OkHttpClient, he: ProducerScope<String>, continuation: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    val mHost : String = host
    val mClient : OkHttpClient = client
    val mCfChecker : ProducerScope<String> = he

    override suspend fun invoke(scope: CoroutineScope) = run()

    suspend fun run() {
        // Keeps the base URL's scheme and path but swaps in mHost, so every candidate host is
        // checked at the same endpoint.
        val ba = ((StringTable.getApiBaseUrl() + "/sdk-config").toHttpUrl().newBuilder().host(mHost).build())
        val req = Request.Builder().url(ba).head().header("Connection", "close")
        val h = req.tag(PinningTag::class.java, ApiHostFailoverInterceptor.hostOverrideFor(mHost)).build()
        val client = (ApiHostFailoverInterceptor.clientFor(mClient, mHost))
        val reqW = suspendCancellableCoroutine<Boolean> { continuation ->
            val call = client.newCall(h)
            // Cancelling the waiting coroutine also cancels the call, so the request does not
            // outlive it.
            continuation.invokeOnCancellation { call.cancel() }
            FirebasePerfOkHttpClient.enqueue(call, object : Callback {
                override fun onFailure(call: Call, e: IOException) { if (continuation.isActive) continuation.resume(false) }
                // Any HTTP response, including error status codes, counts as reachable; only an
                // IOException gives false. The body is closed because it is never read, and
                // isActive stops a resume after cancellation.
                override fun onResponse(call: Call, response: Response) { response.close(); if (continuation.isActive) continuation.resume(true) }
            })
        }
        if (reqW) {
            // the host answered the probe; hand it to the listener's reachability handler
            mCfChecker.send(mHost)
        }
    }
}
