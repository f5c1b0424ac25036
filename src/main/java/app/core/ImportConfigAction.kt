/*
 * Imports pasted config text in a coroutine and then reports the outcome to the fragment on the
 * main dispatcher. The import itself runs on the caller's dispatcher. Its config and subscription
 * counts and first ids go to AddConfigCoroutine. When the text is an http(s) URL that imported
 * nothing, an update of all subscriptions runs instead, and its message id goes to
 * onConfigsImported.
 */
package app.core

import android.util.Log
import com.dalrinia.vpn.handler.AngConfigManager
import com.dalrinia.vpn.ui.HomeFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ImportConfigAction(
    continuation: Any?,
    private val fragment: HomeFragment,
    private val configText: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val isRemoteSubscription = configText.trim().startsWith("http://") ||
                configText.trim().startsWith("https://")
            val result = AngConfigManager.importBatchConfig(configText, "", true)
            val count = result.configCount
            val subCount = result.subscriptionCount
            val firstServerId = result.firstGuid
            val firstSubId = result.firstSubscriptionId

            // A URL that imported nothing triggers an update of all subscriptions instead
            if (isRemoteSubscription && count == 0 && subCount == 0) {
                val msgResId = AngConfigManager.updateConfigViaSubAll()
                withContext(Dispatchers.Main) {
                    onConfigsImported(fragment, msgResId)
                }
            } else {
                withContext(Dispatchers.Main) {
                    AddConfigCoroutine(fragment, count, firstServerId, subCount, firstSubId, configText, null).invokeSuspend(Unit)
                }
            }
        } catch (e: Exception) {
            Log.e("HomeFragment", "importConfig exception", e)
            // Any import or update failure is logged, then the import result is shown on Main
            // with a count of 0.
            withContext(Dispatchers.Main) {
                onConfigsImported(fragment, 0)
            }
        }
    }
}
