package app.core

import java.net.Socket
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** One SOCKS5 client of the speed test's local proxy ([VpnSuspendTask] kind 1), served by [serveSocks]. */
internal class SocketRelayTask(
    private val relay: SpeedTestProxy,
    private val client: Socket,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<*>?,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = scope.serveSocks(relay, client)
}
