/*
 * A FlowCollector that lets only one child job run at a time. For each emitted value, it cancels
 * the job stored in holder and waits for it, then launches a new job that transforms the value and
 * stores that job in holder.
 */
package app.core

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class ScopedFlowCollector(
    private val holder: Ref.ObjectRef<Job?>,
    private val scope: CoroutineScope,
    private val flow: TransformLatestFlow,
    private val collector: FlowCollector<Any?>
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Глушим старый дочерний collector до emit нового значения.
        val oldJob = holder.element
        if (oldJob != null) {
            oldJob.cancel(ChildFlowCancelledException("Child of the scoped flow was cancelled"))
            // join waits until the cancelled child has finished, so two transforms never overlap.
            oldJob.join()
        }
        // Новый дочерний collector стартует UNDISPATCHED и сохраняется в holder.
        holder.element = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            flow.transform(collector, value)
        }
    }
}
