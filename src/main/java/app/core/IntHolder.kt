package app.core

/** A mutable int shared between a coroutine and the blocks it starts (progress percent, animation tick). */
class IntHolder(@JvmField var value: Int = 0)
