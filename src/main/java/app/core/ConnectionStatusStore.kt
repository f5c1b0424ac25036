package app.core

import kotlinx.coroutines.flow.MutableStateFlow

/** The connection status of the main screen: its kind, its text and, when known, the server delay. */
object ConnectionStatusStore {
    data class Status(val state: ConnectionState, val text: String, val delayMs: Long? = null)

    @JvmField val status = MutableStateFlow(Status(ConnectionState.DISCONNECTED, ""))

    @JvmStatic fun setStatus(state: ConnectionState, text: String, delayMs: Long? = null) {
        status.value = Status(state, text, delayMs)
    }
}
