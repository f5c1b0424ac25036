package app.core

/** One push kept in the in-app inbox (newest first, stored as JSON by the notification store). */
data class NotificationRecord(
    val id: String,
    val title: String?,
    val message: String?,
    val timestamp: Long,
    val isRead: Boolean,
    val deepLinkUrl: String?,
    val campaignId: String?,
)
