package app.core

/** One push in the in-app inbox (newest first, at most 20), written by the FCM service and listed by NotificationHistoryActivity. */
data class NotificationRecord(
    val id: String,
    val title: String?,
    val message: String?,
    val timestamp: Long,
    val isRead: Boolean,
    val deepLinkUrl: String?,
    val campaignId: String?,
)
