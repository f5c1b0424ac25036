package app.core

import android.util.Log
import com.dalrinia.vpn.handler.ClientPolicy
import com.dalrinia.vpn.handler.EntryNetMarks
import com.dalrinia.vpn.handler.UserVpnIntent
import kotlinx.coroutines.delay

/**
 * Проверяет, жива ли локация после старта туннеля: по притоку inbound и по пробе через туннель.
 */
internal class TunnelDeadLocationWatcher(
    private val watcher: TunnelWatchers,
    private val inbound: InboundCounter,
    private val startedAtMs: Long,
    private val entryName: String?
) {
    suspend fun run() {

        // The baseline is read before the wait, so growth is counted over the whole grace period.
        // A null counter counts as zero here.
        val termInbound = inbound.inboundBytes() ?: 0L
        val deadline = ClientPolicy.INSTANCE.deadLocationAfterSec * 1000L
        val elapsed = System.currentTimeMillis() - startedAtMs
        // The deadline is measured from tunnel start. It waits only for what remains, and checks
        // at once if the deadline has already passed.
        if (elapsed < deadline) delay(deadline - elapsed)
        if (!watcher.vpnController.isTunnelActive() || UserVpnIntent.isDisabledByUser()) return

        // Приток inbound с момента старта: ответ прошёл через туннель — путь живой.
        val now = inbound.inboundBytes()
        // If the counter is null after the wait, this shortcut is skipped and the probe decides.
        if (now != null && now - termInbound >= watcher.firstByteThreshold(inbound)) {
            Log.w("TunnelWatchers", "dead-location: inbound grew — alive")
            watcher.setVerdict("alive")
            return
        }

        // Проба через туннель: ответ = alive, тишина = dead. Без адреса в конфиге
        // судить нечем — остаёмся.
        val address = ProxyProbe.parseProxy(watcher.vpnController.service.configToml, null)
        if (address == null) {
            Log.w("TunnelWatchers", "dead-location: no endpoint in config — cannot judge, staying")
            watcher.setVerdict("alive")
            return
        }
        val verdict = ProxyProbe.VARIANT_0.probeTargets(
            address, listOf(StringTable.getValueG() to 443, "1.1.1.1" to 443), 8_000L
        )
        Log.w("TunnelWatchers", "dead-location: probe verdict=$verdict")
        // Any verdict other than SILENT keeps the location. Only silence within the 8-second
        // budget leads to dead.
        if (verdict != ProbeVerdict.SILENT) {
            watcher.setVerdict("alive")
            return
        }

        // Повторная проверка: VPN могли выключить, пока шла проба.
        if (!watcher.vpnController.isTunnelActive() || UserVpnIntent.isDisabledByUser()) return
        // The verdict, the entry mark and the dead-location handling run only after both VPN-state
        // checks have passed.
        watcher.setVerdict("dead")
        EntryNetMarks.mark(watcher.context, entryName, "no_first_byte")
        watcher.handleDeadLocation(entryName ?: return)
    }
}
