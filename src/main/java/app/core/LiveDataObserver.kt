package app.core

import androidx.lifecycle.Observer

/** Hands each value a LiveData emits to [callback]; [kind] only tells the creating screens apart. */
class LiveDataObserver(private val callback: (Any?) -> Any?, private val kind: Int) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        callback(value)
    }
}
