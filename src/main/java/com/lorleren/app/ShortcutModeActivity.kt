/*
 * Turns a launcher shortcut's intent action into a ProtectionMode and, after checking the stored
 * bearer token and a server subscription lookup, saves that mode as armed, records the change and
 * starts LorleRenArmedService as a foreground service. onCreate resolves the mode at once and
 * finishes straight away if the action is unknown. Otherwise a main-thread coroutine runs
 * handleModeShortcut and finishes the activity only after it returns, so every path ends in
 * finish. Each outcome is reported by a toast and by a status notification that uses one channel
 * and one notification ID.
 */
package com.lorleren.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.lorleren.app.alerts.LorleRenArmedService
import com.lorleren.app.network.RetrofitClient
import com.lorleren.app.security.LoginSessionStorage
import com.lorleren.app.settings.ProtectionMode
import com.lorleren.app.settings.ProtectionModeLabels
import com.lorleren.app.settings.ProtectionModeStatusStorage
import com.lorleren.app.settings.SafetySettingsStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Activity behind the launcher mode shortcuts.
 *
 * Applies the protection mode named by the shortcut action, gives a short
 * toast and a status notification, then finishes without animation.
 */
class ShortcutModeActivity : ComponentActivity() {

    /**
     * Main.immediate lets the launched block start inside onCreate without a dispatch hop, up to
     * its first suspension; the scope is cancelled in onDestroy.
     */
    private val activityScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A null intent or null action reaches the else branch of the mapping and is treated as
        // unrecognised.
        val requestedMode = protectionModeFromShortcutAction(intent?.action)
        if (requestedMode == null) {
            showShortMessage("Street Sentinel mode shortcut was not recognised.")
            finishWithoutAnimation()
            return
        }

        // finishWithoutAnimation runs after handleModeShortcut returns on every path, including
        // its early returns for a missing token or an inactive subscription.
        activityScope.launch {
            handleModeShortcut(requestedMode)
            finishWithoutAnimation()
        }
    }

    override fun onDestroy() {
        // If the activity is destroyed while the subscription check is still in flight, the
        // withContext call ends in cancellation, so the mode is neither saved nor armed.
        activityScope.cancel()
        super.onDestroy()
    }

    /**
     * Arms the requested mode, provided the user is signed in and has an
     * active subscription.
     */
    private suspend fun handleModeShortcut(mode: ProtectionMode) {
        val token = LoginSessionStorage.getBearerToken(this)
        // A blank token counts the same as a missing one, so an empty stored value never reaches
        // the server.
        if (token.isNullOrBlank()) {
            showShortMessage("Please sign in to Street Sentinel before changing modes.")
            showStatusNotification(
                title = "Sign in required",
                message = "Open Street Sentinel and sign in before using icon mode shortcuts."
            )
            return
        }

        // Any exception from the lookup, such as a network error, becomes false, so an offline
        // user sees the subscription message instead of arming.
        val active = checkSubscriptionActive(token)
        if (!active) {
            showShortMessage("An active Street Sentinel subscription is required.")
            showStatusNotification(
                title = "Subscription required",
                message = "Open Street Sentinel to activate or renew your subscription."
            )
            return
        }

        // Storage is written before the service is started, and the mode also travels to the
        // service in the intent extra.
        SafetySettingsStorage.saveLastProtectionMode(this, mode)
        SafetySettingsStorage.saveProtectionArmed(this, true)
        ProtectionModeStatusStorage.recordModeChange(
            context = this,
            mode = mode,
            armed = true,
            source = "Icon Shortcut"
        )
        startArmedService(mode)

        val label = ProtectionModeLabels.shortLabel(mode)
        showShortMessage("Street Sentinel mode changed to $label.")
        showStatusNotification(
            title = "Sentinel mode changed",
            message = "$label mode is now active."
        )
    }

    private suspend fun checkSubscriptionActive(token: String): Boolean {
        return withContext(Dispatchers.IO) {
            runCatching {
                RetrofitClient.apiService.getSubscriptionStatus(token).isActive
            }.getOrDefault(false)
        }
    }

    private fun startArmedService(mode: ProtectionMode) {
        val serviceIntent = Intent(this, LorleRenArmedService::class.java).apply {
            action = LorleRenArmedService.ACTION_START
            // The mode is sent as its enum constant name, for example "HOME_GUARD" for
            // ProtectionMode.HOME_GUARD.
            putExtra(LorleRenArmedService.EXTRA_PROTECTION_MODE, mode.name)
        }
        // On API 26 and above, a service started this way must call startForeground promptly or
        // the system stops it.
        ContextCompat.startForegroundService(this, serviceIntent)
    }

    private fun showShortMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    private fun showStatusNotification(title: String, message: String) {
        // The channel is registered on every call; creating a channel whose ID already exists does
        // not reset the user's settings for it.
        createShortcutStatusChannel()

        // From API 33, posting needs the runtime POST_NOTIFICATIONS grant. Without it the method
        // returns silently and only the toast reports the outcome.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val notificationsAllowed = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!notificationsAllowed) return
        }

        val notification: Notification = NotificationCompat.Builder(this, SHORTCUT_STATUS_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setLocalOnly(true)
            .build()

        // All statuses share one ID, so a new one replaces the previous shortcut notification
        // instead of stacking.
        NotificationManagerCompat.from(this).notify(SHORTCUT_STATUS_NOTIFICATION_ID, notification)
    }

    private fun createShortcutStatusChannel() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            SHORTCUT_STATUS_CHANNEL_ID,
            "Sentinel Shortcut Status",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Shows whether a Street Sentinel icon shortcut changed protection mode."
            setShowBadge(false)
        }
        notificationManager.createNotificationChannel(channel)
    }

    private fun finishWithoutAnimation() {
        finish()
        // Passing zero for both animations suppresses the exit transition that finish would
        // otherwise play.
        overridePendingTransition(0, 0)
    }

    companion object {
        private const val ACTION_SHORTCUT_SILENT_THREAT = "com.lorleren.app.shortcut.SILENT_THREAT"
        private const val ACTION_SHORTCUT_JOURNEY = "com.lorleren.app.shortcut.JOURNEY"
        private const val ACTION_SHORTCUT_MEDICAL_READY = "com.lorleren.app.shortcut.MEDICAL_READY"
        private const val ACTION_SHORTCUT_HOME_GUARD = "com.lorleren.app.shortcut.HOME_GUARD"

        private const val SHORTCUT_STATUS_CHANNEL_ID = "street_sentinel_shortcut_status_v1"
        private const val SHORTCUT_STATUS_NOTIFICATION_ID = 4202

        /**
         * Maps each of the four shortcut actions to its mode. Any other string, or null, yields
         * null, which onCreate treats as unrecognised.
         */
        fun protectionModeFromShortcutAction(action: String?): ProtectionMode? {
            return when (action) {
                ACTION_SHORTCUT_SILENT_THREAT -> ProtectionMode.SILENT_THREAT
                ACTION_SHORTCUT_JOURNEY -> ProtectionMode.JOURNEY
                ACTION_SHORTCUT_MEDICAL_READY -> ProtectionMode.MEDICAL_READY
                ACTION_SHORTCUT_HOME_GUARD -> ProtectionMode.HOME_GUARD
                else -> null
            }
        }
    }
}
