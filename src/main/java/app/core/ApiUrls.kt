package app.core

/** API base URL for account calls; the same setting as [ApiEndpoints]. */
object ApiUrls {
    @JvmStatic fun baseUrl(): String = ApiEndpoints.baseUrl()
}
