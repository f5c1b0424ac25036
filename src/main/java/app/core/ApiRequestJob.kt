package app.core

import com.dalrinia.vpn.subscription.ApiService

/**
 * Suspending API call selected by [kind]: 0 generates a QR token for [key],
 * any other value fetches the detailed status for [key].
 */
class ApiRequestJob(private val kind: Int, private val key: String) {
    /**
     * Any kind other than 0 fetches the status, always with false.
     */
    suspend fun invoke() = when (kind) {
        0 -> ApiService.generateQrToken(key)
        1 -> ApiService.getDetailedStatus(key, false)
        else -> ApiService.getDetailedStatus(key, false)
    }
}
