package app

import app.core.ApiEndpoints

/** Remote endpoints read by PushReminderHost. */
object Remote {
    val apiBase: String get() = ApiEndpoints.baseUrl()
}
