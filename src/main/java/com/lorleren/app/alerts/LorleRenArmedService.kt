/*
 * Runs the armed protection mode as a foreground service: each start command posts an ongoing,
 * silent notification for the mode and then either keeps running or stops. The mode travels as an
 * enum name in an intent extra; an intent without ACTION_START, or with a name that is not a mode,
 * stops the service and crash detection together. While the mode is JOURNEY and crash detection is
 * enabled in stored settings it starts CrashDetectionService, otherwise it stops it. The
 * notification channel is created in onCreate, before any start command posts to it.
 */
package com.lorleren.app.alerts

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
import com.lorleren.app.crash.CrashDetectionService
import com.lorleren.app.settings.ProtectionMode
import com.lorleren.app.settings.ProtectionModeLabels
import com.lorleren.app.settings.SafetySettingsStorage

/**
 * Keeps the armed protection mode in the foreground with an ongoing notification that opens
 * emergency access, and runs crash detection while Journey mode is armed.
 */
class LorleRenArmedService : Service() {

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, ACTION_STOP or any other action all land here.
        if (intent?.action != ACTION_START) {
            stopArmedProtection()
            return START_NOT_STICKY
        }

        // valueOf throws for an unknown name, which runCatching turns into null, so a missing and
        // a malformed extra are handled alike.
        val mode = intent.getStringExtra(EXTRA_PROTECTION_MODE)
            ?.let { name -> runCatching { ProtectionMode.valueOf(name) }.getOrNull() }

        // A start through startForegroundService must reach startForeground even when it is about
        // to stop, so the notification is posted first (with the stored mode's words if the extra
        // is not a mode).
        startArmedForeground(mode ?: SafetySettingsStorage.loadLastProtectionMode(this))

        // Stopping comes only after startForeground above, so the foreground requirement is met
        // before the service ends.
        if (mode == null) {
            stopArmedProtection()
            return START_NOT_STICKY
        }

        // CrashDetectionService checks the armed flag, mode and alert settings again itself.
        if (mode == ProtectionMode.JOURNEY && SafetySettingsStorage.load(this).crashDetectionEnabled) {
            // Each start command reapplies this choice, so a later start with another mode, or
            // with crash detection turned off, stops the crash service.
            startService(
                Intent(this, CrashDetectionService::class.java).apply {
                    action = CrashDetectionService.ACTION_START
                }
            )
        } else {
            stopService(Intent(this, CrashDetectionService::class.java))
        }
        // A restart after the process is killed gets this same intent back, so the mode survives.
        return START_REDELIVER_INTENT
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun stopArmedProtection() {
        stopService(Intent(this, CrashDetectionService::class.java))
        // STOP_FOREGROUND_REMOVE also takes the ongoing notification down, not only the foreground
        // state.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun startArmedForeground(mode: ProtectionMode) {
        val notification = createNotification(mode)

        // From Android 10 the three-argument overload declares this foreground service as a
        // location type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun createNotification(mode: ProtectionMode): Notification {
        val contentText = ProtectionModeLabels.notificationText(mode)
        val launchIntent = Intent(this, MainActivity::class.java).apply {
            // SINGLE_TOP with CLEAR_TOP reuses a MainActivity already on top of the stack instead
            // of stacking a new one.
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("open_street_sentinel_emergency", true)
        }

        // FLAG_UPDATE_CURRENT refreshes the extras of a matching existing PendingIntent, and
        // FLAG_IMMUTABLE keeps other apps from changing the intent.
        val pendingIntent = PendingIntent.getActivity(
            this,
            3201,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The lock-screen setting is read each time a notification is built, so a change shows up
        // only with the next start command.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(ProtectionModeLabels.notificationTitle(mode))
            .setContentText(contentText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(contentText))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            // The lock-screen banner switch: shown there when on, hidden when off.
            .setVisibility(if (SafetySettingsStorage.load(this).lockScreenBannerEnabled) NotificationCompat.VISIBILITY_PUBLIC else NotificationCompat.VISIBILITY_SECRET)
            .setShowWhen(true)
            .setLocalOnly(true)
            .build()
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Sentinel Armed Protection",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Shows that a Street Sentinel protection mode is armed."
            setShowBadge(false)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setSound(null, null)
        }

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        notificationManager.createNotificationChannel(channel)
    }

    companion object {
        const val ACTION_START = "com.lorleren.app.action.START_ARMED_SERVICE"
        const val ACTION_STOP = "com.lorleren.app.action.STOP_ARMED_SERVICE"
        const val EXTRA_PROTECTION_MODE = "street_sentinel_protection_mode"

        /**
         * A channel's sound and importance are fixed by the system once it exists, so changing
         * them needs a new id.
         */
        private const val CHANNEL_ID = "sentinel_armed_protection_v1"
        private const val NOTIFICATION_ID = 3201
    }
}
