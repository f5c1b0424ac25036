package app.core

import com.dalrinia.vpn.handler.AngConfigManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Runs keyedFetch for the given token on the IO dispatcher.
internal class KeyedFetchCoroutine(
    private val token: String,
) {
    suspend fun invoke(): Any? {
        // The caller's dispatcher is restored once keyedFetch returns or throws.
        return withContext(Dispatchers.IO) { AngConfigManager.importBatchConfig(token, "", true) }
    }
}
