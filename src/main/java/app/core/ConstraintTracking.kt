package app.core

import kotlinx.coroutines.flow.first

/** Тег логов воркера, отслеживающего констрейнты. */
val CONSTRAINT_TRACKING_TAG: String = Logger.tagWithPrefix("ConstraintTrkngWrkr")

/**
 * Отслеживает констрейнты [spec] и ждёт первого состояния «не выполнены»;
 * возвращает его причину.
 */
suspend fun awaitConstraintsNotMet(tracker: ConstraintsTracker, spec: WorkSpec): Int {
    val states = tracker.track(spec)
    val logged = LoggedStatesFlow(states, ConstraintStateLogger(spec, null, 2))
    // This suspends until the first not-met state and returns its reason. first() stops the
    // tracking once that value arrives.
    return NotMetStatesFlow(logged, 0).first().reason
}
