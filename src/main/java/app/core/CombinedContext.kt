/*
 * Implements a coroutine context as an immutable chain in which each node holds its newest element
 * and the rest of the context to its left. Lookups walk from the newest node towards the oldest;
 * fold visits the oldest element first. Equality compares chain length and element membership, so
 * element order does not matter.
 */
package app.core

import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element
import kotlin.coroutines.CoroutineContext.Key
import kotlin.coroutines.EmptyCoroutineContext

class CombinedContext(
    private val element: Element,
    private val left: CoroutineContext
) : CoroutineContext, Serializable {

    /**
     * Folding left before this element puts the oldest element first, so elements A then B print
     * as "[A, B]".
     */
    override fun <R> fold(initial: R, operation: (R, Element) -> R): R =
        operation(left.fold(initial, operation), element)

    override fun <E : Element> get(key: Key<E>): E? {
        var cur = this
        while (true) {
            cur.element[key]?.let { return it }
            val next = cur.left
            // The leftmost end is a single element or another plain context, which answers the
            // last lookup itself.
            if (next is CombinedContext) cur = next else return next[key]
        }
    }

    override fun minusKey(key: Key<*>): CoroutineContext {
        // Removing this node's key drops just this node and keeps left as it is.
        element[key]?.let { return left }
        val newLeft = left.minusKey(key)
        return when {
            newLeft === left -> this
            // A chain emptied down to one element collapses to that element alone.
            newLeft === EmptyCoroutineContext -> element
            else -> CombinedContext(element, newLeft)
        }
    }

    /**
     * A sum of element hashes does not depend on order, which matches equals.
     */
    override fun hashCode(): Int = left.hashCode() + element.hashCode()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CombinedContext || other.size() != size() || !allOf(other)) return false
        return true
    }

    override fun toString(): String = "[" + fold("") { acc, element ->
        if (acc.isEmpty()) element.toString() else acc + ", " + element
    } + "]"

    // Chain length, compared before the elements themselves
    private fun size(): Int {
        var count = 1
        var left: CoroutineContext = left
        while (left is CombinedContext) { left = left.left; count++ }
        return count
    }

    // True when every element of this chain is also found in other
    private fun allOf(other: CombinedContext): Boolean {
        var cur = this
        while (true) {
            if (other[cur.element.key] != cur.element) return false
            val next = cur.left
            // The leftmost entry of the chain is read as an Element.
            if (next is CombinedContext) cur = next else return other[(next as Element).key] == next
        }
    }
}
