/*
 * A fixed-capacity LIFO pool: release pushes onto the top of the array and acquire pops from it.
 * count marks how many slots, starting at index 0, hold instances.
 */
package app.core

import androidx.core.util.Pools

open class ObjectPool(maxSize: Int) : Pools.Pool<Any> {
    init {
        if (maxSize <= 0) {
            throw IllegalArgumentException("The max pool size must be > 0")
        }
    }

    /**
     * acquire nulls each slot it vacates, so the pool keeps no reference to objects it has handed
     * out.
     */
    val objects: Array<Any?> = arrayOfNulls(maxSize)
    var count: Int = 0

    constructor() : this(256)

    override fun acquire(): Any? {
        if (count <= 0) {
            return null
        }
        val i = count - 1
        val instance = objects[i]
        objects[i] = null
        count = i
        return instance
    }

    override fun release(instance: Any): Boolean {
        val count = count

        // The identity scan makes release O(count); releasing an instance that is already pooled
        // throws rather than storing it twice.
        for (i in 0..<count) {
            if (objects[i] === instance) {
                throw IllegalStateException("Already in the pool!")
            }
        }

        if (count < objects.size) {
            objects[count] = instance
            this.count = count + 1
            return true
        } else {
            return false
        }
    }

    // Adds without the duplicate check; the instance is dropped when the pool is full.
    open fun pushUnchecked(instance: Any) {
        val count = count

        if (count < objects.size) {
            objects[count] = instance
            this.count = count + 1
        }
    }
}
