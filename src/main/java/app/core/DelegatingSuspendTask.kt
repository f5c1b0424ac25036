package app.core

import kotlinx.coroutines.CoroutineScope

/** Runs [block] and returns its result, whatever the [kind]. */
class DelegatingSuspendTask(val block: suspend () -> Any?, val kind: Int) : suspend (CoroutineScope) -> Any? {

    override suspend fun invoke(scope: CoroutineScope): Any? {
        // The scope argument is ignored, and the block runs in the calling coroutine.
        return block()
    }

}
