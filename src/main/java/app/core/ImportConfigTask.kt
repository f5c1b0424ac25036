/*
 * Imports a batch of config text through AngConfigManager, then switches to the main dispatcher to
 * hand the returned count and the activity to ImportResultHandler.
 */
package app.core

import com.dalrinia.vpn.handler.AngConfigManager
import com.dalrinia.vpn.ui.UrlSchemeActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ImportConfigTask(batch: Ref.ObjectRef<String>, activity: UrlSchemeActivity) : suspend (CoroutineScope) -> Unit {
    val mBatch : Ref.ObjectRef<String> = batch
    val mActivity : UrlSchemeActivity = activity

    override suspend fun invoke(scope: CoroutineScope) = run()

    suspend fun run() {
        // The ObjectRef element is read when the task runs, not when it is built.
        val count = AngConfigManager.importBatchConfig(mBatch.element as String, "", false)
        withContext(Dispatchers.Main, ImportResultHandler(count, mActivity))
    }
}
