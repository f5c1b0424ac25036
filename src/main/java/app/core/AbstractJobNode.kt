/*
 * Lets a completion node remove itself from its owning job, whether the node is the job's entire
 * state or one entry in the job's node list. detach reads the job's state through
 * CoroutineJob.stateUpdater and uses compare-and-set either on that state or on this node's next
 * pointer, retrying while the value it read is unchanged. job must be set before detach, parent or
 * toString runs.
 */
package app.core

import kotlinx.coroutines.Job

abstract class AbstractJobNode : LockFreeNode(), Incomplete, JobState {

    lateinit var job: CoroutineJob

    override val list: ListNode?
        get() = null

    override val isActive: Boolean
        get() = true

    // Clears the job's state if it is this node, otherwise unlinks this node from the job's node list.
    override fun detach() {
        val owner = job
        while (true) {
            val state = CoroutineJob.stateUpdater.get(owner)
            if (state !is AbstractJobNode) {
                if (state is JobState && state.list != null) {
                    while (true) {
                        val obj = LockFreeNode.nextUpdater.get(this)
                        // A Removed successor means this node is already unlinked.
                        if (obj is Removed) {
                            return
                        }
                        if (obj === this) {
                            return
                        }
                        val next = obj as LockFreeNode
                        // The Removed wrapper is cached on the successor, so repeated removals
                        // past it reuse one object.
                        var removed = LockFreeNode.removedRefUpdater.get(next) as Removed?
                        if (removed == null) {
                            removed = Removed(next)
                            LockFreeNode.removedRefUpdater.set(next, removed)
                        }
                        // Retried only while next still equals obj; otherwise the outer loop reads
                        // the new successor.
                        do {
                            if (LockFreeNode.nextUpdater.compareAndSet(this, obj, removed)) {
                                next.finishRemoval()
                                return
                            }
                        } while (LockFreeNode.nextUpdater.get(this) === obj)
                    }
                }
                return
            }
            if (state !== this) {
                return
            }
            val emptyActive = JobStateConstants.emptyActive
            // If the state changes meanwhile, the outer loop starts over with the new state.
            do {
                if (CoroutineJob.stateUpdater.compareAndSet(owner, state, emptyActive)) {
                    return
                }
            } while (CoroutineJob.stateUpdater.get(owner) === state)
        }
    }

    abstract val isCancelling: Boolean

    abstract fun onJobCancelled(cause: Throwable)

    open val parent: Job
        get() = job

    override fun toString(): String {
        val simpleName = javaClass.simpleName
        val hexAddress = DeletedSentinel.hexAddress(this)
        val jobDebugString = DeletedSentinel.hexAddress(job)
        return "$simpleName@$hexAddress[job@$jobDebugString]"
    }
}
