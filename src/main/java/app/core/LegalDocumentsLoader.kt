/*
 * Fetches legal texts for the current locale tag and either shows one document or only refreshes
 * the cached copy. The loader object is the suspend block handed to a coroutine launch, and `kind`
 * picks the path. Both paths catch `Exception`: loading falls back to the empty state, while
 * prefetching stays silent.
 */
package app.core

import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.getLegalDocuments
import com.dalrinia.vpn.ui.LegalActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** LegalActivity's launch block: kind 0 loads the shown document, any other kind refreshes the cache. */
class LegalDocumentsLoader(private val activity: LegalActivity, private val kind: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // `kind` 0 loads the displayed document. Every other value, including negatives, only
        // prefetches.
        if (kind == 0) loadLegalDocument(activity) else prefetchLegalDocuments(activity)
    }
}

suspend fun loadLegalDocument(activity: LegalActivity) = try {
    // The request runs on `Dispatchers.IO`, and the result is handled after `withContext` returns
    // to the caller's context.
    withContext(Dispatchers.IO) { ApiService.getLegalDocuments(LegalActivity.currentLocaleTag()) }.let { r ->
        if (r.success) {
            val html = when (activity.documentType) {
                "privacy_policy" -> r.privacyPolicy
                "terms_of_service" -> r.termsOfService
                "license_agreement" -> r.licenseAgreement
                else -> null
            }
            // Caching requires a non-empty chosen document. With type `terms_of_service` and an
            // empty `termsOfService`, the empty state is shown and nothing is cached, even if the
            // other texts arrived.
            if (!html.isNullOrEmpty()) {
                LegalActivity.cacheLegalDocuments(activity, r)
                activity.showHtml(html)
            } else LegalActivity.showEmptyState(activity)
        } else LegalActivity.showEmptyState(activity)
    }
} catch (e: Exception) { e.printStackTrace(); LegalActivity.showEmptyState(activity) }

suspend fun prefetchLegalDocuments(activity: LegalActivity) = try {
    ApiService.getLegalDocuments(LegalActivity.currentLocaleTag()).let { r ->
        if (r.success) {
            // Only a successful response is written. A failed or throwing request writes nothing.
            LegalActivity.cacheLegalDocuments(activity, r)
        }
    }
} catch (e: Exception) { /* failures are ignored */ }
