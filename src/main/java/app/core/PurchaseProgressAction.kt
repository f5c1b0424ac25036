/*
 * Performs one of two actions chosen by kind. Kind 0 shows the progress bar, disables the
 * paywall's payment options and reports a purchase start labelled by extra. Any other kind stores
 * Worker progress data for the work spec whose id is payload, inside one transaction on the
 * updater's work database.
 */
package app.core

import android.widget.ProgressBar
import com.dalrinia.vpn.handler.Asmo360AnalyticsApi
import com.dalrinia.vpn.ui.home.PaywallBottomSheet
import java.util.UUID

class PurchaseProgressAction(
    private val target: Any?,
    private val payload: Any?,
    private val extra: Any?,
    private val kind: Int,
) : () -> Any? {

    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                (target as ProgressBar?)?.visibility = 0
                (payload as PaywallBottomSheet).setPaymentOptionsEnabled(false)
                Asmo360AnalyticsApi.reportInteraction("purchase_started", extra as String, params = payload.buildAnalyticsParams())
                return Unit
            }
            else -> {
                val updater = target as ProgressUpdater
                val uuid = payload as UUID
                val data = extra as DataConfig
                val id = uuid.toString()
                val database = updater.workDatabase
                database.beginTransaction()
                try {
                    val workSpec = database.workSpecDao().getWorkSpec(id)
                    if (workSpec != null) {
                        // Progress is written only while the spec is RUNNING; otherwise a warning
                        // is logged and the transaction, with nothing written, is still marked
                        // successful.
                        if (workSpec.state == WorkState.RUNNING) {
                            val progress = WorkProgress(id, data)
                            database.workProgressDao().insert(progress)
                            database.setTransactionSuccessful()
                        } else {
                            AnalyticsTracker.get().warning(ProgressUpdater.TAG, "Ignoring setProgressAsync(...). WorkSpec ($id) is not in a RUNNING state.")
                            database.setTransactionSuccessful()
                        }
                        return null
                    } else {
                        // A missing spec throws here; the catch below logs it and rethrows.
                        throw IllegalStateException("Calls to setProgressAsync() must complete before a ListenableWorker " + "signals completion of work by returning an instance of Result.")
                    }
                } catch (e: Throwable) {
                    AnalyticsTracker.get().error(ProgressUpdater.TAG, "Error updating Worker progress", e)
                    throw e
                } finally {
                    // Runs on every path, committing only if setTransactionSuccessful was reached.
                    database.endTransaction()
                }
            }
        }
    }
}
