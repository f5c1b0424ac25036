/*
 * Receives Firebase Cloud Messaging pushes and turns each one into a side effect, a notification,
 * or both. onMessageReceived queues a delivery acknowledgement first, then routes on the "action"
 * data key. Known actions hand off to subscription, limit and config helpers on the IO-backed
 * scope and return early. Any other message falls through to showNotification. That method stores
 * the push in a 20-entry inbox and posts a system notification whose id comes from a shared
 * counter.
 */
package com.dalrinia.vpn.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import app.core.FcmTrafficLimitHandler
import app.core.NotificationRecord
import app.core.PinnedDns
import app.core.PushMessageHandler
import app.core.SendLimitResetTask
import app.core.SuspendActions
import com.dalrinia.vpn.handler.Asmo360AnalyticsApi
import com.dalrinia.vpn.handler.AssignmentRefreshWorker
import com.dalrinia.vpn.handler.PushAckQueue
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.dalrinia.vpn.ui.SimpleConnectActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

class Asmo360FirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Lives as long as the service instance; its SupervisorJob keeps one failed launch from
     * cancelling the others.
     */
    @JvmField
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    companion object {
        @JvmField
        val notificationIdCounter = AtomicInteger((System.currentTimeMillis() % Int.MAX_VALUE).toInt())
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Registration runs off the main thread because onNewToken must return promptly.
        scope.launch { com.dalrinia.vpn.handler.PushNotificationManager.registerToken(applicationContext, token) }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        message.getFrom()

        // Runs before any routing, so every message with an ackable delivery_id is queued,
        // whichever branch handles it later.
        message.data["delivery_id"]
            ?.takeIf { PushAckQueue.isAckable(it) }
            ?.let { PushAckQueue.enqueue(applicationContext, it) }

        val type = message.data["type"]

        // Gift-card messages still flow on into the action checks below; this block only adds a
        // background task.
        if (type?.startsWith("gift_card_") == true) {
            val authToken = SecureAuthStore.getToken()
            if (!authToken.isNullOrBlank()) {
                // Runs in a fresh scope rather than the service's scope, and only when a non-blank
                // auth token is stored.
                CoroutineScope(SupervisorJob() + Dispatchers.IO).launch { SuspendActions(message, null, 1).run() }
            }
        }

        val action = message.data["action"]

        // Data keys win over notification fields: data title "A" with notification title "B" gives
        // merged title "A", while a missing data body is filled from the notification body.
        val merged: Map<String, String> = when {
            message.notification != null -> message.data.toMutableMap()
                .also { m ->
                    message.notification?.title?.let { m.putIfAbsent("title", it) }
                    message.notification?.body?.let { m.putIfAbsent("body", it) }
                }
            else -> message.data
        }

        // Returns before any notification is shown; reason and reconnect go on as raw strings,
        // possibly null.
        if (action == "refetch_config") {
            val reason = message.data["reason"]
            val reconnect = message.data["reconnect"]
            Asmo360AnalyticsApi.reportCritical("refetch_config_received", reason, reconnect)
            AssignmentRefreshWorker.enqueue(applicationContext, reconnect, false)
            return
        }
        if (action == "subscription_cancelled") {
            val title = merged["title"] ?: getString(R.string.subscription_cancelled_title)
            val body = merged["body"] ?: getString(R.string.subscription_cancelled_body)
            val supportTopic = merged["reason"]
            // The notification appears on Main only after forceRefreshAll returns, so the user
            // sees it once the refreshed state is loaded.
            scope.launch { subscriptionManager().forceRefreshAll(); withContext(Dispatchers.Main) { showNotification(title, body, null, null, null, null, null) } }
            return
        }
        if (action == "subscription_downgraded") {
            val title = merged["title"] ?: getString(R.string.subscription_downgraded_title)
            val body = merged["body"] ?: getString(R.string.subscription_downgraded_body)
            scope.launch { subscriptionManager().forceRefreshAll(); withContext(Dispatchers.Main) { showNotification(title, body, null, null, null, null, null) } }
            return
        }
        if (action == "traffic_limit_reset" || action == "limit_reset") {
            Log.e("Asmo360FCM", "Received limit_reset action ($action)")
            val title = merged["title"] ?: getString(R.string.app_name)
            val body = merged["body"] ?: "Daily traffic limit has been reset"
            // softVip is true when the body is missing or blank: body "" gives true, so
            // SendLimitResetTask gets false; body "Reset" gives false, so it gets true.
            val softVip = merged["body"]?.isNullOrBlank() ?: true
            scope.launch { SendLimitResetTask(
                this@Asmo360FirebaseMessagingService,
                !softVip,
                title,
                body
            ).run() }
            return
        }
        // Reads title and body from data first and the notification second, the same precedence as
        // merged.
        if (action == "traffic_limit_reached") {
            val title = message.data["title"]
                ?: message.notification?.title
                ?: getString(R.string.app_name)

            val body = message.data["body"]
                ?: message.notification?.body
                ?: "Daily traffic limit reached"

            // Only text actually sent in the push counts, so the fallback body above never sets
            // hasPushMessage.
            val hasPushMessage = !(message.data["body"] ?: message.notification?.body).isNullOrBlank()
            // dailyLimitMb takes priority over limitMb; a non-numeric value such as "abc" yields
            // null.
            val limitMb = (merged["dailyLimitMb"] ?: merged["limitMb"])?.toIntOrNull()

            scope.launch { FcmTrafficLimitHandler.handleTrafficLimitReached(this@Asmo360FirebaseMessagingService, limitMb, hasPushMessage, title, body) }
            return
        }
        if (action == "subscription_upgraded") {
            val title = merged["title"] ?: getString(R.string.app_name)
            val body = merged["body"] ?: "Subscription upgraded"
            val softVip = merged["body"]?.isNullOrBlank() ?: true
            // The notice is posted only when the push carried a non-blank body, as computed for
            // softVip.
            scope.launch { subscriptionManager().markUpgradeOptimistic(); withContext(Dispatchers.Main) { showTrafficLimitNotice(!softVip, title, body) } }
            return
        }
        if (action == "reset_vpn_config") {
            // Passes the merged map, so the handler sees notification text filled in where data
            // lacked it.
            scope.launch { PushMessageHandler(this@Asmo360FirebaseMessagingService, merged).handle() }
            return
        }
        // An unrecognised action with no text anywhere is dropped here instead of producing a
        // blank notification.
        if (!action.isNullOrBlank()
            && message.data["title"].isNullOrBlank()
            && message.data["body"].isNullOrBlank()
            && message.notification == null
        ) {
            Log.i("Asmo360FCM", "unknown silent action '$action' — ignored (no text to show)")
            return
        }
        // Exactly one of these two blocks runs. A notification payload takes precedence, and a
        // message with neither a notification nor data shows nothing.
        message.notification?.let {
            showNotification(
                title = it.title ?: "DALRINIA",
                body = it.body ?: "",
                imageUrl = it.imageUrl?.toString(),
                deepLink = message.data["deepLink"],
                campaignId = message.data["campaignId"],
                promoId = message.data["promoId"],
                sendId = message.data["sendId"]
            )
        }
        if (message.notification == null && message.data.isNotEmpty()) {
            showNotification(
                title = message.data["title"] ?: "DALRINIA",
                body = message.data["body"] ?: "",
                imageUrl = message.data["imageUrl"],
                deepLink = message.data["deepLink"],
                campaignId = message.data["campaignId"],
                promoId = message.data["promoId"],
                sendId = message.data["sendId"]
            )
        }
    }

    /**
     * The manager is looked up on each call rather than held in a field.
     */
    private fun subscriptionManager() = com.dalrinia.vpn.subscription.SubscriptionManager.getInstance(applicationContext)

    /** Traffic-limit push: hands the limit to LimitController (the same step SuspendTask kind 1 runs). */
    fun applyTrafficLimit(limitMb: Int?) {
        com.dalrinia.vpn.handler.LimitController.INSTANCE.onLimitReached(applicationContext, limitMb)
    }

    /** Posts the push's own text only when it carried some. */
    fun showTrafficLimitNotice(show: Boolean, title: String, body: String) {
        if (show) showNotification(title, body, null, null, null, null, null)
    }

    /**
     * Called directly from the fallthrough path and from Main-dispatched coroutines, with a null
     * image in those coroutine calls.
     */
    fun showNotification(
        title: String,
        body: String,
        imageUrl: String?,
        deepLink: String?,
        campaignId: String?,
        promoId: String?,
        sendId: String?
    ) {
        val channelId = "dalrinia_push"

        // API 26+ needs a channel before notify; creating an existing channel id again does not
        // reset settings the user changed.
        if (Build.VERSION.SDK_INT >= 26) {
            val channel = NotificationChannel(
                channelId,
                "DALRINIA Notifications",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "DALRINIA notifications"
                enableLights(true)
                enableVibration(true)
            }
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(channel)
        }

        // Record the push in the in-app inbox, newest first, keeping at most 20 entries
        run {
            val store = PinnedDns.getInstance(this)
            val newRecord = NotificationRecord(
                id = java.util.UUID.randomUUID().toString(),
                title = title,
                message = body,
                timestamp = System.currentTimeMillis(),
                isRead = false,
                deepLinkUrl = deepLink,
                campaignId = campaignId
            )
            // Locks on the class so concurrent calls in this process can't lose an entry between
            // reading and saving; with 20 stored, the new record goes to index 0 and the oldest is
            // dropped.
            synchronized(Asmo360FirebaseMessagingService::class.java) {
                val updated = store.getNotifications().toMutableList()
                    .apply { add(0, newRecord) }
                    .take(20)
                store.saveNotifications(updated)
            }
        }

        val intent = Intent(this, SimpleConnectActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            if (deepLink != null) putExtra("deep_link", deepLink)
            if (campaignId != null) putExtra("campaign_id", campaignId)
            if (promoId != null) putExtra("promo_id", promoId)
            if (sendId != null) putExtra("send_id", sendId)
        }
        // Also used as the PendingIntent request code. Intents differing only in extras would
        // otherwise share one PendingIntent, and FLAG_UPDATE_CURRENT would overwrite earlier deep
        // links.
        val notificationId = notificationIdCounter.getAndIncrement()
        val pendingIntent = PendingIntent.getActivity(
            this,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Default notification sound
        val soundUri: Uri? = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_stat_name)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setSound(soundUri)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)

        // Bodies over 50 characters get expandable text; a loaded image below replaces this style.
        if (body.length > 50) {
            builder.setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(body)
            )
        }

        if (imageUrl != null) {
            try {
                // runBlocking holds the calling thread until the download finishes; decodeStream
                // returns null for data it can't decode, which leaves a text-only notification.
                val bitmap: Bitmap? = runBlocking(Dispatchers.IO) { java.net.URL(imageUrl).openStream().use { android.graphics.BitmapFactory.decodeStream(it) } }
                if (bitmap != null) {
                    builder.setLargeIcon(bitmap)
                    builder.setStyle(
                        NotificationCompat.BigPictureStyle()
                            .bigPicture(bitmap)
                            .bigLargeIcon(null as Bitmap?)
                    )
                }
            } catch (e: Exception) {
                // A failed download is logged and the notification is still posted without the
                // image.
                Log.w("Asmo360FCM", "Failed to load notification image", e)
            }
        }

        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(notificationId, builder.build())
    }
}
