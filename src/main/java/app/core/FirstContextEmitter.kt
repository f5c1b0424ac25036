/*
 * Emits the first value not equal to EmptyContexts, or EmptyContexts when there is none.
 */
package app.core

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun emitFirstContext(collector: FlowCollector<TaskBase>, values: Array<TaskBase>) {
    val first = values.firstOrNull { it != EmptyContexts } ?: EmptyContexts
    collector.emit(first)
}
