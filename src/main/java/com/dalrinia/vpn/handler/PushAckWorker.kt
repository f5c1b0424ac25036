package com.dalrinia.vpn.handler

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import com.dalrinia.vpn.subscription.SecureAuthStore

/**
 * [PushAckWorker] — woła [PushAckQueue.drain]. Sukces gdy kolejka pusta, retry gdy po drain
 * zostały elementy w kolejce. Constraint: NETWORK_CONNECTED.
 */
class PushAckWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // drain reads the token from SecureAuthStore, so the store is initialized first.
        SecureAuthStore.ensureInitialized(applicationContext)
        val ok = PushAckQueue.drain()
        return when {
            ok -> Result.success()
            // drain also returns false when another drain holds the flag or no token exists; retry
            // only if items actually remain.
            PushAckQueue.size() > 0 -> Result.retry()
            else -> Result.success()
        }
    }
}
