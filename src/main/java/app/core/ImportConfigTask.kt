package app.core

import com.dalrinia.vpn.handler.AngConfigManager
import com.dalrinia.vpn.ui.UrlSchemeActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ImportConfigTask(batch: ErrorHolder, activity: UrlSchemeActivity) {
    val mBatch : ErrorHolder = batch
    val mActivity : UrlSchemeActivity = activity

    suspend fun run() {
        // The value must be a String or the cast throws; the import runs on the caller's
        // dispatcher.
        val count = AngConfigManager.importBatchConfig(mBatch.value as String, "", false)
        withContext(Dispatchers.Main, ImportResultHandler(count, mActivity))
    }
}
