/*
 * Runs one of two subscription actions from the More screen as a coroutine block, with kind 0
 * refreshing the subscription and any other kind restoring purchases. Each action does its work on
 * the IO dispatcher, then returns to the caller's context to show a toast with the outcome.
 */
package app.core

import android.widget.Toast
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.ui.MoreFragment
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SubscriptionActionJob(
    private val kind: Int,
    private val fragment: MoreFragment
) : suspend (CoroutineScope) -> Unit {
    /** The menu launches it as a coroutine block: (fragment, no continuation, kind). */
    constructor(fragment: MoreFragment, continuation: Continuation<*>?, kind: Int) : this(kind, fragment)

    /**
     * The scope argument is not used; the block only delegates to run.
     */
    override suspend fun invoke(scope: CoroutineScope) = run()

    suspend fun run() {
        when (kind) {
            0 -> refreshSubscription()
            else -> restoreSubscription()
        }
    }

    private suspend fun refreshSubscription() {
        try {
            // The result r fills the placeholder in the success message.
            val r =
                withContext(Dispatchers.IO, ConfigRefreshJob(2))
            fragment.viewModel.reloadServerList()
            Toast.makeText(
                fragment.requireContext(),
                fragment.getString(R.string.refresh_subscription_success, r),
                Toast.LENGTH_SHORT
            ).show()
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the job does not show the error toast.
            throw e
        } catch (_: Exception) {
            // requireContext throws once the fragment is detached, so a late failure shows no
            // toast.
            if (!fragment.isAdded) return
            Toast.makeText(fragment.requireContext(), R.string.refresh_subscription_error, Toast.LENGTH_SHORT)
                .show()
        }
    }

    private suspend fun restoreSubscription() {
        try {
            val restored =
                withContext(Dispatchers.IO) {
                    fragment.restorePurchases()
                }
            // A true result from restorePurchases means a subscription was restored; false means
            // none was found.
            if (restored) {
                Toast.makeText(fragment.requireContext(), R.string.subscription_restored, Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(fragment.requireContext(), R.string.no_subscription_found, Toast.LENGTH_SHORT).show()
            }
        } catch (_: Exception) {
            Toast.makeText(fragment.requireContext(), R.string.restore_failed, Toast.LENGTH_SHORT).show()
        }
    }
}
