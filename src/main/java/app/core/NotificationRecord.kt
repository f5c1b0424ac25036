package app.core

import org.json.JSONObject

/** One entry of the in-app notification inbox that PinnedDns stores as JSON. */
data class NotificationRecord(
    val id: String,
    val title: String?,
    val message: String?,
    val timestamp: Long,
    val isRead: Boolean,
    val deepLinkUrl: String?,
    val campaignId: String?,
) {
    companion object {
        /** Reads one stored entry; empty deep link / campaign strings were saved for null. */
        @JvmStatic
        fun fromJson(json: JSONObject) = NotificationRecord(
            json.optString("id"),
            json.optString("title"),
            json.optString("body"),
            json.optLong("timestamp"),
            json.optBoolean("isRead"),
            json.optString("deepLink").ifEmpty { null },
            json.optString("campaignId").ifEmpty { null },
        )
    }
}
