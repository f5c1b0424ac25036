package app.core

import android.app.Activity
import android.content.Context
import android.net.VpnService
import androidx.work.WorkerParameters
import androidx.work.impl.WorkDatabase_Impl
import androidx.work.multiprocess.RemoteListenableWorker
import com.dalrinia.transport.dto.ServersCache
import com.dalrinia.vpn.AngApplication
import com.dalrinia.vpn.handler.ConnectOutcomeTracker
import com.dalrinia.vpn.handler.ConnectSeries
import com.dalrinia.vpn.handler.DeadLocationPrefs
import com.dalrinia.vpn.handler.EntryNetMarks
import com.dalrinia.vpn.handler.NetProbe
import com.dalrinia.vpn.handler.SpeedtestManager
import com.dalrinia.vpn.handler.UserVpnIntent
import com.dalrinia.vpn.viewmodel.MainViewModel

private suspend fun queryWork(
    impl: WorkDatabase_Impl, scope: ob0,
    queries: Array<String>, invalidation: ir3, collector: mx0<Any?>
): Any? {
    val signal = dd3.a(-1, null, 6)
    val observer = hb2(queries, signal)
    signal.k(Unit)
    if (scope.n().R(qa3.U) != null) throw ClassCastException()
    val queryDispatcher =
        impl.j.getOrPut("QueryDispatcher") { rq3.J(impl.b) } as ib0
    val results = dd3.a(0, null, 7)
    m61.A(scope, queryDispatcher, null, or(impl, observer, signal, invalidation, results, null), 2)
    return ah4.w(collector, results, true)
}

// An empty source yields the receiver; any element ends in an exception.
private fun checkNulls(receiver: Any?, source: List<Any?>): Any? {
    val iterator = source.iterator()
    if (!iterator.hasNext()) return receiver
    if (iterator.next() != null) throw ClassCastException()
    throw NullPointerException()
}


private suspend fun autoReconnectLoop(
    model: MainViewModel, scope: ob0,
    config: DeadLocationPrefs, series: ConnectSeries
) {
    val application = model.e() as AngApplication
    if (!uq3.w(scope)) return
    ff2.l(5_000L)
    while (true) {
        // Re-checked every pass, so switching auto-reconnect off or a user disconnect ends the
        // loop within one wait.
        if (!config.autoReconnectEnabled || UserVpnIntent.isDisabledByUser()) return
        val connectionState = model.getConnectionState().d() as String?
        if (model.getVpnActive().d() == true || connectionState == "connected" ||
            connectionState == "connecting" || connectionState == "verifying"
        ) {
            return
        }
        // While the VPN is still disconnecting, no probe runs and the loop only waits for the next
        // pass.
        if (connectionState != "disconnecting") {
            // A known entry network skips the reachability probe.
            if (EntryNetMarks.netKey(application) != null) break
            if (NetProbe.reachable()) {
                series.markNetworkProven()
                break
            }
        }
        if (!uq3.w(scope)) return
        ff2.l(5_000L)
    }
    // A non-null result from VpnService.prepare means the user must grant VPN consent again, which
    // a background retry cannot request, so the loop gives up.
    if (VpnService.prepare(application) != null) return
    // Cleared before connect() is called.
    model.autoReconnectJob = null
    // retryCount is incremented before it is reported, so the first retry is reported as 1 when
    // the count starts at 0.
    ConnectOutcomeTracker.onAttemptStarted(application, ++model.retryCount)
    model.connect(application, true)
}

private suspend fun measureTcping(
    scope: ob0, host: String, port: String,
    servers: ServersCache, model: MainViewModel
) {
    // toInt() throws NumberFormatException if the port is not a plain decimal number.
    val tcping = SpeedtestManager.tcping(host, port.toInt()).toLong()
    m61.A(scope, dt1.a_3, null, TcpingResultTask(servers, tcping, model, null), 2)
}

private suspend fun runImageRequest(
    request: qd1, loader: pi2, size: zx2, listener: xr0, renderable: zb1?
): Any? {
    val chain = oy(request, loader.d.a_3, 0, request, size, listener, renderable != null)
    return chain.i()
}

private suspend fun loadWorkerResult(
    runner: f70, context: Context, name: String, params: WorkerParameters
): up1 {
    val worker = try {
        runner.e.a(context, name, params)
    } catch (e: Throwable) {
        throw e
    }
    return if (worker is RemoteListenableWorker) fs3.a(worker.a(), worker)
        else fs3.a(worker.startWork(), worker)
}

private suspend fun collectWork(
    owner: jk1, collector: mx0<Any?>, activity: Activity
) {
    val registry = owner.V as fo3
    val channel = dd3.a(10, vq.DROP_OLDEST, 4)
    val callback = uy(channel, 4)
    registry.a(activity, tf(1), callback)
    try {
        val iterator = wq(channel)
        while (iterator.b()) collector.emit(iterator.c() as sp3)
    } finally {
        // Runs even when collection is cancelled or emit throws, so the callback is always passed
        // back to the registry.
        registry.b(callback)
    }
}
