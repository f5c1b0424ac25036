package app.core

/** The API host name, from the same setting as [ApiEndpoints]. */
object ApiHostConfig {
    @JvmStatic fun apiHost(): String = ApiEndpoints.defaultApiHost()
}
