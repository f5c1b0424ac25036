package app.core

import com.dalrinia.vpn.handler.AngConfigManager
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.ui.UrlSchemeActivity
import kotlinx.coroutines.CoroutineScope

/** Runs on Main after a deep-link import: tells how many configs came in, or that none did. */
class ImportResultHandler(
    private val result: AngConfigManager.ImportResult,
    private val activity: UrlSchemeActivity,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val count = result.configCount + result.subscriptionCount
        if (count > 0) ToastHelper.show(activity, activity.getString(R.string.title_import_config_count, count))
        else ToastHelper.show(activity, R.string.toast_failure)
    }
}
