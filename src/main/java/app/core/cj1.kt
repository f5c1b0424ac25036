/*
 * Yields the x10 children of the dj1 job one at a time by passing each child to b on the ls2 in Y,
 * and suspends after each one. A state that is itself an x10 is yielded once; a je1 state yields
 * the x10 nodes of its list; any other state ends at once. V, W and X keep the list, the current
 * node and the resume point.
 */
package app.core

// Обходит дочерние задачи джоба и по очереди отдаёт их в последовательность.
class cj1 : fo2, w21 {
    @JvmField var V: v32? = null
    @JvmField var W: x10? = null
    @JvmField var X: Int = 0
    @JvmField var Y: Any? = null
    @JvmField val Z: dj1?

    constructor(completion: ra0?, job: dj1?) : super(completion) {
        Z = job
    }

    override fun create(value: Any?, completion: ra0?): ra0 {
        val continuation = cj1(completion, Z)
        continuation.Y = value
        return continuation
    }

    override fun invoke(value: Any?, completion: Any?): Any? {
        return (create(value as ls2?, completion as ra0?) as cj1).invokeSuspend(re3.a)
    }

    override fun invokeSuspend(result: Any?): Any? {
        val suspended = pb0.COROUTINE_SUSPENDED
        val state = X
        val list: v32?
        val scope: ls2
        var node: rr1
        if (state != 0) {
            if (state == 1) {
                ad4.U(result)
                return re3.a
            }
            if (state != 2) {
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
            val current = W
            list = V
            scope = Y as ls2
            ad4.U(result)
            // Resumes from the node after the one yielded last.
            node = current!!.h()
        } else {
            ad4.U(result)
            scope = Y as ls2
            val job = Z
            val jobState = dj1.U.get(job)
            if (jobState is x10) {
                val child = jobState.Y
                X = 1
                scope.b(child, this)
                return suspended
            }
            if (jobState !is je1) {
                return re3.a
            }
            list = jobState.b()
            if (list == null) {
                return re3.a
            }
            node = rr1.U.get(list) as rr1
        }
        // The walk ends when node comes back to list itself, and nodes that are not x10 are
        // skipped.
        while (node != list) {
            if (node is x10) {
                val child = node.Y
                Y = scope
                V = list
                W = node
                X = 2
                scope.b(child, this)
                return suspended
            }
            node = node.h()
        }
        return re3.a
    }
}
