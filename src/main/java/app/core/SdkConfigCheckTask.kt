package app.core

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

class SdkConfigCheckTask(host: String, client: OkHttpClient, he: ProducerScope<String>) {
    val mHost : String = host
    val mClient : OkHttpClient = client
    val mCfChecker : ProducerScope<String> = he

    suspend fun run() {
        // Keeps the API base URL's scheme and path but targets mHost, so each host is probed
        // separately.
        val ba = ((StringTable.getApiBaseUrl() + "/sdk-config").toHttpUrl().newBuilder().host(mHost).build())
        // HEAD fetches no body, and Connection: close keeps the probe from reusing a pooled
        // connection.
        val req = StringFormatter.newRequestBuilder(Unit).url(ba).head().header("Connection", "close")
        val h = req.tag(PinningTag::class.java, ApiHostFailoverInterceptor.hostOverrideFor(mHost)).build()
        val client = (ApiHostFailoverInterceptor.clientFor(mClient, mHost))
        val reqW = suspendCancellableCoroutine<Boolean> { continuation ->
            val call = client.newCall(h)
            // Cancelling the coroutine also cancels the in-flight call.
            continuation.invokeOnCancellation { call.cancel() }
            FirebasePerfOkHttpClient.enqueue(call, HostProbeCallback(mHost, continuation))
        }
        // A false result leaves the listener untouched.
        if (reqW) {
            // the host answered the probe; hand it to the listener's reachability handler
            mCfChecker.send(mHost)
        }
    }
}
