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
import com.lorleren.app.network.EmergencyLocationPingRequest
import com.lorleren.app.network.RetrofitClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SilentThreatLocationPingService : Service() {

    companion object {
        const val ACTION_START =
            "com.lorleren.app.action.START_SILENT_THREAT_LOCATION_PINGS"

        const val ACTION_STOP =
            "com.lorleren.app.action.STOP_SILENT_THREAT_LOCATION_PINGS"

        const val EXTRA_VEHICLE_ID = "vehicle_id"
        const val EXTRA_EVENT_ID = "event_id"
        const val EXTRA_EVENT_TYPE = "event_type"

        private const val CHANNEL_ID = "sentinel_background_protection_v1"
        private const val NOTIFICATION_ID = 5201

        private const val PING_INTERVAL_MS = 20_000L

        fun start(
            context: Context,
            vehicleId: String,
            eventId: Int,
            eventType: String
        ) {
            // The type is normalized before the check and before it goes into the intent, so the
            // service receives the same uppercase form it tests against.
            val normalizedEventType = eventType.trim().uppercase()

            // Only HIJACKING and KIDNAPPING start the service; any other type returns without
            // starting anything.
            if (!isLiveTrackingEvent(normalizedEventType)) return

            // These are the same rules onStartCommand enforces. Rejecting bad input here avoids a
            // foreground start that would stop again at once.
            if (vehicleId.isBlank() || eventId <= 0) return

            val intent = Intent(
                context,
                SilentThreatLocationPingService::class.java
            ).apply {
                action = ACTION_START
                putExtra(EXTRA_VEHICLE_ID, vehicleId)
                putExtra(EXTRA_EVENT_ID, eventId)
                putExtra(EXTRA_EVENT_TYPE, normalizedEventType)
            }

            // A service started this way must call startForeground soon after it starts.
            // onStartCommand does this only on the valid ACTION_START path.
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            val intent = Intent(
                context,
                SilentThreatLocationPingService::class.java
            ).apply {
                action = ACTION_STOP
            }

            // The stop request goes through onStartCommand, so ACTION_STOP runs stopTracking in
            // the running instance.
            context.startService(intent)
        }

        fun isLiveTrackingEvent(eventType: String): Boolean {
            // Trim and uppercase make the check accept input such as " hijacking ".
            val normalized = eventType.trim().uppercase()

            return normalized == "HIJACKING" ||
                normalized == "KIDNAPPING"
        }
    }

    /**
     * The SupervisorJob lets one failed child end without cancelling the scope, so a later
     * ACTION_START can still launch a new loop.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private var pingJob: Job? = null

    override fun onCreate() {
        super.onCreate()

        createNotificationChannel()
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {
        // A null intent, for example on a sticky restart, falls to the else branch and stops the
        // service.
        when (intent?.action) {
            ACTION_STOP -> {
                stopTracking()
                return START_NOT_STICKY
            }

            ACTION_START -> {
                val vehicleId = intent
                    .getStringExtra(EXTRA_VEHICLE_ID)
                    .orEmpty()
                    .trim()

                // The default of -1 makes a missing extra fail the eventId <= 0 check.
                val eventId = intent.getIntExtra(EXTRA_EVENT_ID, -1)

                val eventType = intent
                    .getStringExtra(EXTRA_EVENT_TYPE)
                    .orEmpty()
                    .trim()
                    .uppercase()

                // The intent's extras are checked again here, because the service can also be
                // started without going through start().
                if (!isLiveTrackingEvent(eventType)) {
                    stopTracking()
                    return START_NOT_STICKY
                }

                if (vehicleId.isBlank() || eventId <= 0) {
                    stopTracking()
                    return START_NOT_STICKY
                }

                // Foreground must begin before the loop, so the service is promoted before pinging
                // starts.
                startTrackingForeground()
                startPinging(
                    vehicleId = vehicleId,
                    eventId = eventId
                )

                // START_STICKY asks the system to restart the service if it is killed. The restart
                // carries a null intent, which stops it.
                return START_STICKY
            }

            else -> {
                stopTracking()
                return START_NOT_STICKY
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        pingJob?.cancel()
        super.onDestroy()
    }

    /**
     * On API 29 and above, the location type is passed, matching the service's location use.
     */
    private fun startTrackingForeground() {
        val notification = buildNotification()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val foregroundServiceType =
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION

            startForeground(
                NOTIFICATION_ID,
                notification,
                foregroundServiceType
            )
        } else {
            startForeground(
                NOTIFICATION_ID,
                notification
            )
        }
    }

    private fun startPinging(
        vehicleId: String,
        eventId: Int
    ) {
        // A repeated ACTION_START replaces the running loop, so only one ping loop exists per
        // service, using the latest vehicle and event.
        pingJob?.cancel()

        pingJob = serviceScope.launch {
            // Pings run about every 20 s plus the request time. For example, a 2 s request gives
            // roughly one ping every 22 s.
            while (isActive) {
                sendOnePing(
                    vehicleId = vehicleId,
                    eventId = eventId
                )

                delay(PING_INTERVAL_MS)
            }
        }
    }

    private suspend fun sendOnePing(
        vehicleId: String,
        eventId: Int
    ) {
        // With no permission and no cached fix, this cycle sends nothing. The loop keeps going and
        // tries again after the interval.
        val location = getBestLastKnownLocation(this) ?: return

        // A failed ping is skipped; the loop tries again after the interval.
        try {
            // The network call runs on IO, because the scope's dispatcher is Main.
            withContext(Dispatchers.IO) {
                RetrofitClient.apiService.sendEmergencyLocationPing(
                    vehicleId = vehicleId,
                    eventId = eventId,
                    request = EmergencyLocationPingRequest(
                        latitude = location.latitude,
                        longitude = location.longitude,
                        accuracyMeters = location.accuracy.toDouble(),
                        speedMps = location.speed.toDouble(),
                        bearingDegrees = location.bearing.toDouble(),
                        source = "silent_threat_location_service"
                    )
                )
            }
        } catch (e: Exception) {
        }
    }

    private fun stopTracking() {
        pingJob?.cancel()
        pingJob = null

        // The notification is removed before stopSelf, so it does not stay after tracking ends.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun buildNotification(): Notification {
        val openAppIntent = Intent(
            this,
            MainActivity::class.java
        ).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        val pendingIntentFlags =
            PendingIntent.FLAG_UPDATE_CURRENT or
                PendingIntent.FLAG_IMMUTABLE

        val pendingIntent = PendingIntent.getActivity(
            this,
            3101,
            openAppIntent,
            pendingIntentFlags
        )

        return NotificationCompat.Builder(
            this,
            CHANNEL_ID
        )
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Sentinel protection active")
            .setContentText("Background protection is running.")
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText("Sentinel background protection is running.")
            )
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setShowWhen(false)
            .setLocalOnly(true)
            .build()
    }

    private fun createNotificationChannel() {
        val manager = getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as NotificationManager

        // Channel settings are fixed once the channel is created. Changing low importance, sound
        // or badge needs a new CHANNEL_ID.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Sentinel Background Protection",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description =
                "Shows when Sentinel background protection is active."

            setShowBadge(false)
            setSound(null, null)
            lockscreenVisibility =
                Notification.VISIBILITY_PRIVATE
        }

        manager.createNotificationChannel(channel)
    }
}
