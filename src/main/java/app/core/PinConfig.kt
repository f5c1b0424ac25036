package app.core

/** SPKI pins for the API host; the code ships none, so no pinning is applied. */
object PinConfig {
    @JvmField val API_SPKI_PINS: List<String> = emptyList()
}
