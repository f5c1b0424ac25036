package app.core

import com.dalrinia.vpn.handler.AngConfigManager
import com.dalrinia.vpn.handler.SpeedTestEngine
import com.dalrinia.vpn.service.SpeedTestService
import kotlinx.coroutines.CoroutineScope

/** Background task; [kind] selects which of the config-related jobs runs. */
class ConfigRefreshJob(val kind: Int) : suspend (CoroutineScope) -> Any? {

    override suspend fun invoke(scope: CoroutineScope): Any? {
        return when (kind) {
            // Kinds 3 and 4 both pass true; every other unlisted kind uses the no-argument call.
            3, 4 -> AngConfigManager.updateConfigViaSubAll(true)

            8 -> {
                // Routing is only released while no speed test is in progress.
                if (!SpeedTestService.running) {
                    SpeedTestEngine.releaseRouting()
                }
                Unit
            }

            else -> AngConfigManager.updateConfigViaSubAll()
        }
    }

}
