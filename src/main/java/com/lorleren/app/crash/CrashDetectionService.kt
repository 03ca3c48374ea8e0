/*
 * Runs crash monitoring as a foreground service while Journey protection is armed, wrapping one
 * CrashDetectionManager created in onCreate. Each start command checks the stored settings again,
 * then shows an ongoing notification and starts monitoring. A stop action, an unknown action or
 * failing settings stop the service instead. Status updates rewrite the ongoing notification, and
 * the first crash of a session launches MainActivity and posts a full-screen alert on a separate
 * high-importance channel.
 */
package com.lorleren.app.crash

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.lorleren.app.MainActivity
import com.lorleren.app.R
import com.lorleren.app.settings.ProtectionMode
import com.lorleren.app.settings.SafetySettingsStorage

class CrashDetectionService : Service() {

    private lateinit var crashManager: CrashDetectionManager
    /**
     * Reset on every start and stop, so each monitoring session opens the countdown only once.
     */
    private var crashAlreadyTriggered = false

    override fun onCreate() {
        super.onCreate()
        crashManager = CrashDetectionManager(this)
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // A START_STICKY restart delivers a null intent, so a null action is handled as a
            // start and the settings are checked again.
            null, ACTION_START -> Unit
            ACTION_STOP -> {
                stopCrashMonitoring()
                return START_NOT_STICKY
            }
            else -> {
                stopCrashMonitoring()
                return START_NOT_STICKY
            }
        }

        if (!shouldMonitorCrashDetection()) {
            stopCrashMonitoring()
            return START_NOT_STICKY
        }

        // The notification is shown before monitoring starts, because status updates replace it
        // under the same ID.
        startCrashForeground()
        startCrashMonitoring()
        return START_STICKY
    }

    override fun onDestroy() {
        // Unregisters the sensor listeners, which would otherwise stay registered after the
        // service is gone.
        crashManager.stopMonitoring()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun shouldMonitorCrashDetection(): Boolean {
        val mode = SafetySettingsStorage.loadLastProtectionMode(this)
        val settings = SafetySettingsStorage.load(this)
        val protectionArmed = SafetySettingsStorage.loadProtectionArmed(this)

        // All four must hold; for example, armed protection in another mode stops the service.
        return protectionArmed &&
            mode == ProtectionMode.JOURNEY &&
            settings.masterAlertsEnabled &&
            settings.crashDetectionEnabled
    }

    private fun startCrashForeground() {
        val notification = createNotification("Journey crash monitoring active.")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10 added the type argument; the location type matches the speed requests the
            // manager makes.
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun startCrashMonitoring() {
        crashAlreadyTriggered = false

        crashManager.startMonitoring(
            onStatusChanged = { status ->
                if (status.isMonitoring) {
                    // The stopped status from stopMonitoring has isMonitoring false and is
                    // skipped, so it does not re-post the notification while the service is
                    // stopping.
                    updateNotification("Monitoring for crash events. Score: ${status.crashScore}")
                }
            },
            onCrashDetected = {
                if (!crashAlreadyTriggered) {
                    crashAlreadyTriggered = true
                    wakeAppForCrashCountdown()
                }
            }
        )
    }

    private fun stopCrashMonitoring() {
        crashManager.stopMonitoring()
        crashAlreadyTriggered = false
        // Removes the ongoing notification along with the foreground state.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun wakeAppForCrashCountdown() {
        updateNotification("Possible crash detected. Opening countdown.")

        val openIntent = Intent(this, MainActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a service; SINGLE_TOP with CLEAR_TOP
            // reuses a running MainActivity instead of stacking another.
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
            // The same intent backs the full-screen alert below, so both paths carry this extra.
            putExtra("open_crash_countdown", true)
        }

        startActivity(openIntent)

        // From the background, Android 10 and later block that start; a full-screen alert on the
        // high-importance channel opens the countdown instead.
        val alertIntent = PendingIntent.getActivity(
            this,
            1202,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Own ID, so the alert sits beside the ongoing notification instead of replacing it.
        notificationManager.notify(
            ALERT_NOTIFICATION_ID,
            NotificationCompat.Builder(this, ALERT_CHANNEL_ID)
                .setContentTitle("Possible crash detected")
                .setContentText("Open the crash countdown.")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(alertIntent)
                .setFullScreenIntent(alertIntent, true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .build()
        )
    }

    private fun createNotification(contentText: String): Notification {
        val launchIntent = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }

        // PendingIntents compare intents without their extras or flags, so request codes 1201 and
        // 1202 keep this one and the alert's apart. With a shared code, FLAG_UPDATE_CURRENT here
        // would overwrite the alert's extra.
        val pendingIntent = PendingIntent.getActivity(
            this,
            1201,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Low priority and silent, matching the low-importance channel, since it is re-posted with
        // each status update.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Sentinel Journey Mode")
            .setContentText(contentText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(contentText))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setShowWhen(true)
            .setLocalOnly(true)
            .build()
    }

    private fun updateNotification(contentText: String) {
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Posting under the foreground ID replaces the service's notification in place.
        notificationManager.notify(NOTIFICATION_ID, createNotification(contentText))
    }

    /**
     * Runs in onCreate, before any notification is posted on these channels.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Sentinel Crash Detection",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Crash detection monitoring while Journey Mode is active."
            setShowBadge(false)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            // No sound on this channel, so the frequent updates stay quiet.
            setSound(null, null)
        }

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        notificationManager.createNotificationChannel(channel)
        // High importance lets the alert show as heads-up and use its full-screen intent.
        notificationManager.createNotificationChannel(
            NotificationChannel(
                ALERT_CHANNEL_ID,
                "Sentinel Crash Alerts",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Opens the crash countdown when a possible crash is detected."
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
        )
    }

    companion object {
        const val ACTION_START = "com.lorleren.app.action.START_CRASH_DETECTION"
        const val ACTION_STOP = "com.lorleren.app.action.STOP_CRASH_DETECTION"

        /**
         * Once a channel exists, its importance and sound keep their first values, so changing
         * them takes a new ID.
         */
        private const val CHANNEL_ID = "sentinel_crash_detection_v1"
        private const val NOTIFICATION_ID = 2201
        private const val ALERT_CHANNEL_ID = "sentinel_crash_alerts_v1"
        private const val ALERT_NOTIFICATION_ID = 2202
    }
}
