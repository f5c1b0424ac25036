package app.core

import android.widget.TextView
import com.dalrinia.vpn.viewmodel.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlin.coroutines.Continuation

/**
 * Kind-selected coroutine bodies started with launch.
 * 18: after a TCP-ping run, waits for the other tests of the same scope, then refreshes the whole server list.
 * 23: fills the push-reminder dialog's body with the current reminder message.
 * Other kinds (10, 25, 27, the messaging service's token upload) are their callers' owners' to add.
 */
class MultiTaskLambda(val first: Any?, val second: Any?, completion: Continuation<*>?, val kind: Int) : suspend (CoroutineScope) -> Unit {
    constructor(first: Any?, completion: Continuation<*>?, kind: Int) : this(first, null, completion, kind)

    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            18 -> {
                val self = scope.coroutineContext.job
                self.parent?.children?.filter { it != self }?.forEach { it.join() }
                (first as MainViewModel).serverListLive.postValue(-1)
            }
            23 -> (first as TextView).text = PushReminder.getReminderMessage()
            else -> throw IllegalArgumentException("MultiTaskLambda kind $kind")
        }
    }
}
