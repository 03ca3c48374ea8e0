/*
 * Receives Firebase pushes and turns them into system notifications that open MainActivity, and
 * re-registers any new token through FcmTokenManager. Data messages with neither alertType nor
 * alertId are ignored. A TRUSTED_CIRCLE_INVITE type gets a high-priority notification on its own
 * channel. Every other message is treated as an emergency alert with alarm audio, a full-screen
 * intent and the selected alert tone. Each show method creates its channel before notifying and
 * puts extras, keyed by the public companion constants, into the launch intent for the activity to
 * read.
 */
package com.lorleren.app.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.lorleren.app.MainActivity
import com.lorleren.app.R
import com.lorleren.app.settings.AlertToneStorage
import java.util.Locale

class LorleRenFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Firebase calls this when the token changes; registration does nothing if no bearer token is
     * stored.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        FcmTokenManager.registerCurrentToken(this)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        val data = message.data
        val alertType = data["alertType"].orEmpty().trim()
        val alertId = data["alertId"].orEmpty().trim()

        // Only the data payload is read, so a message whose data lacks both keys, such as one with
        // an empty data map, is dropped.
        if (alertType.isBlank() && alertId.isBlank()) return

        // Matching ignores case, so "trusted_circle_invite" also takes this branch. Any other
        // value, including a blank type with an alertId, goes to the emergency path.
        if (alertType.equals("TRUSTED_CIRCLE_INVITE", ignoreCase = true)) {
            showTrustedCircleNotification(data)
        } else {
            showEmergencyPushNotification(data)
        }
    }

    /**
     * Title and body fall back to fixed texts when the payload leaves them blank.
     */
    private fun showTrustedCircleNotification(data: Map<String, String>) {
        createTrustedCircleChannel()

        val title = data["title"].orEmpty().ifBlank { "Trusted Circle Request" }
        val body = data["message"].orEmpty().ifBlank {
            "Someone added you to their Trusted Circle. Open Street Sentinel to approve."
        }

        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of stacking a new one.
        // NEW_TASK is needed to start an activity from a service context.
        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_OPEN_TRUSTED_CIRCLE_FROM_PUSH, true)
            putExtra(EXTRA_ALERT_TYPE, data["alertType"].orEmpty())
        }

        // The request code is the current time truncated to Int, so successive invites usually get
        // distinct PendingIntents instead of FLAG_UPDATE_CURRENT overwriting one shared intent.
        val pendingIntent = PendingIntent.getActivity(
            this,
            System.currentTimeMillis().toInt(),
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, CHANNEL_TRUSTED_CIRCLE)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setOngoing(false)
            .setVibrate(longArrayOf(0, 180, 80, 180))
            .setSound(defaultNotificationSoundUri())
            .build()

        // The id is 72000 plus the time modulo 10000, which gives 72000 to 81999, so invites
        // arriving at different moments normally show as separate notifications. notify throws
        // SecurityException when notification permission is missing; the notification is then lost
        // apart from a log line.
        try {
            NotificationManagerCompat.from(this).notify(
                NOTIFICATION_ID_TRUSTED_CIRCLE_BASE +
                        ((System.currentTimeMillis() % 10000L).toInt()),
                notification
            )
        } catch (error: SecurityException) {
            println("LorleRen trusted circle notification permission missing: ${error.localizedMessage}")
        }
    }

    private fun showEmergencyPushNotification(data: Map<String, String>) {
        createCriticalAlertChannel()

        // Used only in the fallback body, e.g. "ARMED_ROBBERY" reads as "Armed Robbery".
        val alertType = readableAlertType(data["alertType"])
        val title = data["title"].orEmpty().ifBlank { "Street Sentinel Emergency Alert" }
        val body = data["message"].orEmpty().ifBlank {
            "$alertType alert received. Open Street Sentinel for details."
        }

        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_OPEN_ACTIVE_ALERTS_FROM_PUSH, true)
            putExtra(EXTRA_ALERT_ID, data["alertId"].orEmpty())
            putExtra(EXTRA_ALERT_TYPE, data["alertType"].orEmpty())
        }

        // A numeric alertId gives a stable request code, so a repeated push for the same alert
        // updates the same PendingIntent. A missing or non-numeric id falls back to the truncated
        // time.
        val requestCode = data["alertId"]?.toIntOrNull() ?: System.currentTimeMillis().toInt()
        val pendingIntent = PendingIntent.getActivity(
            this,
            requestCode,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // One PendingIntent serves as both tap target and full-screen intent, so the same
        // MainActivity launch happens either way.
        val notification = NotificationCompat.Builder(this, CHANNEL_CRITICAL_ALERTS)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pendingIntent)
            .setFullScreenIntent(pendingIntent, true)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setOngoing(false)
            .setVibrate(longArrayOf(0, 650, 180, 650, 180, 900))
            .setSound(alertSoundUri())
            .build()

        try {
            // The id is 62000 plus the numeric alertId, so a repeat of alert 15 replaces
            // notification 62015. Every missing or non-numeric id maps to 62000 and replaces the
            // previous such notification.
            NotificationManagerCompat.from(this).notify(
                NOTIFICATION_ID_BASE + (data["alertId"]?.toIntOrNull() ?: 0),
                notification
            )
        } catch (error: SecurityException) {
            println("LorleRen push notification permission missing: ${error.localizedMessage}")
        }
    }

    /**
     * Creating a channel whose id already exists keeps its user-adjusted settings, so calling this
     * before every notification is harmless. The sound and vibration set here apply only when the
     * id is first created.
     */
    private fun createTrustedCircleChannel() {
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        val channel = NotificationChannel(
            CHANNEL_TRUSTED_CIRCLE,
            "Trusted Circle Requests",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Notifications when someone adds you to their Trusted Circle."
            lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
            enableVibration(true)
            vibrationPattern = longArrayOf(0, 180, 80, 180)
            setSound(defaultNotificationSoundUri(), audioAttributes)
        }

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        notificationManager.createNotificationChannel(channel)
    }

    /**
     * USAGE_ALARM sends the channel tone through the alarm audio stream rather than the
     * notification stream. The vibration pattern matches the builder's, so both paths vibrate
     * alike.
     */
    private fun createCriticalAlertChannel() {
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        val channel = NotificationChannel(
            CHANNEL_CRITICAL_ALERTS,
            "Street Sentinel Critical Alerts",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Urgent Street Sentinel emergency alerts"
            lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
            enableVibration(true)
            vibrationPattern = longArrayOf(0, 650, 180, 650, 180, 900)
            setSound(alertSoundUri(), audioAttributes)
        }

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        notificationManager.createNotificationChannel(channel)
    }

    /**
     * May return null; the result goes unchanged to both the builder and the channel.
     */
    private fun alertSoundUri(): Uri? {
        return AlertToneStorage.getSelectedAlertToneUri(this)
    }

    /**
     * Tries the system notification sound, then the ringtone, then the app's own tone, so the
     * result is null only if all three are.
     */
    private fun defaultNotificationSoundUri(): Uri? {
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            ?: AlertToneStorage.getDefaultLorleRenToneUri(this)
    }

    /**
     * Lowercases, splits on underscores and capitalises each word, so "MEDICAL_EMERGENCY" becomes
     * "Medical Emergency"; null or blank input gives "Emergency". Locale.ROOT keeps lowercasing
     * the same whatever the device language.
     */
    private fun readableAlertType(raw: String?): String {
        val value = raw.orEmpty().trim()
        if (value.isBlank()) return "Emergency"

        return value
            .lowercase(Locale.ROOT)
            .split("_")
            .joinToString(" ") { part ->
                part.replaceFirstChar { char ->
                    if (char.isLowerCase()) char.titlecase() else char.toString()
                }
            }
    }

    companion object {
        private const val CHANNEL_CRITICAL_ALERTS = "street_sentinel_critical_alerts_v4"
        private const val CHANNEL_TRUSTED_CIRCLE = "street_sentinel_trusted_circle_requests_v1"
        /**
         * Id bases: emergency ids add the numeric alertId and invite ids add a time-derived
         * offset.
         */
        private const val NOTIFICATION_ID_BASE = 62000
        private const val NOTIFICATION_ID_TRUSTED_CIRCLE_BASE = 72000

        /**
         * Public so the launched activity can read the extras by these keys.
         */
        const val EXTRA_ALERT_ID = "push_alert_id"
        const val EXTRA_ALERT_TYPE = "push_alert_type"
        const val EXTRA_OPEN_ACTIVE_ALERTS_FROM_PUSH = "open_active_alerts_from_push"
        const val EXTRA_OPEN_TRUSTED_CIRCLE_FROM_PUSH = "open_trusted_circle_from_push"
    }
}
