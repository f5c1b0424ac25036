/*
 * Iterates either a generator sequence, where each value comes from the previous one until null,
 * or a slice of another sequence between startIndex and endIndex; mode picks which. current holds
 * the last generated value in generator mode and the underlying iterator in slice mode.
 */
package app.core

import java.util.NoSuchElementException

internal class SequenceIterator<T : Any> : Iterator<T> {
    private val mode: Int
    /**
     * Generator mode: -2 before the initial value, -1 while the next value is still to compute, 0
     * once ended, 1 when a value is ready. Slice mode: count of underlying elements consumed.
     */
    private var nextState: Int
    private val source: Sequence<T>
    private var current: Any? = null

    constructor(slice: SliceSequence<T>) {
        this.mode = 1
        this.source = slice
        this.nextState = 0
        this.current = slice.sequence.iterator()
    }

    constructor(generator: GeneratorSequence<T>) {
        this.mode = 0
        this.source = generator
        this.nextState = -2
    }

    @Suppress("UNCHECKED_CAST")
    private fun calculateNext() {
        val generator = this.source as GeneratorSequence<T>
        this.current = if (nextState == -2) generator.getInitialValue() else generator.getNextValue(current!! as T)
        nextState = if (current == null) 0 else 1
    }

    override fun hasNext(): Boolean {
        if (mode == 0) {
            if (nextState < 0) calculateNext()
            return nextState == 1
        } else {
            val slice = source as SliceSequence<T>
            @Suppress("UNCHECKED_CAST")
            val iterator = current as Iterator<T>
            // Skipping happens lazily on the first hasNext or next; start 2, end 4 over a,b,c,d,e
            // skips a and b, then yields c and d.
            while (nextState < slice.startIndex && iterator.hasNext()) {
                iterator.next()
                nextState++
            }
            return nextState < slice.endIndex && iterator.hasNext()
        }
    }

    override fun next(): T {
        if (mode == 0) {
            if (nextState < 0) calculateNext()
            if (nextState == 0) throw NoSuchElementException()
            @Suppress("UNCHECKED_CAST")
            val result = current as T
            nextState = -1
            return result
        } else {
            val slice = source as SliceSequence<T>
            @Suppress("UNCHECKED_CAST")
            val iterator = current as Iterator<T>
            while (nextState < slice.startIndex && iterator.hasNext()) {
                iterator.next()
                nextState++
            }
            if (nextState >= slice.endIndex) throw NoSuchElementException()
            nextState++
            return iterator.next()
        }
    }
}
