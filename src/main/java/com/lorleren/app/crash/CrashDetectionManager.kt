/*
 * Turns accelerometer and gyroscope readings, plus a location-based speed, into a crash score, and
 * reports status and crash events through callbacks. startMonitoring resets the state, registers
 * both sensors and asks for a speed fix. Each later sensor event adds points by threshold,
 * refreshes speed at most every 30 seconds and pushes a throttled CrashDetectionStatus. The score
 * restarts after more than 3 seconds without points, and reaching 6 fires the crash callback once
 * until the next start or stop.
 */
package com.lorleren.app.crash

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlin.math.abs
import kotlin.math.sqrt

class CrashDetectionManager(
    private val context: Context
) : SensorEventListener {

    private val sensorManager =
        context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    private val accelerometer: Sensor? =
        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

    private val gyroscope: Sensor? =
        sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)

    private val fusedLocationClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)

    /**
     * Set by each startMonitoring and kept after stopMonitoring, so the final stopped status still
     * reaches the caller.
     */
    private var statusCallback: ((CrashDetectionStatus) -> Unit)? = null
    private var crashCallback: (() -> Unit)? = null

    private var isMonitoring = false
    /**
     * Latch that lets the crash callback fire only once; startMonitoring and stopMonitoring clear
     * it.
     */
    private var crashTriggered = false

    private var latestImpact = 0f
    private var latestRotation = 0f
    private var latestSpeedKmh = 0f

    private var crashScore = 0
    /**
     * Time of the last scoring event; it also tells onSensorChanged whether the current event
     * scored.
     */
    private var lastScoreTimestamp = 0L
    private var stateLabel = "Idle"
    private var lastSpeedUpdateAt = 0L
    private var speedUpdateInProgress = false
    private var lastStatusPushAt = 0L

    fun startMonitoring(
        onStatusChanged: (CrashDetectionStatus) -> Unit,
        onCrashDetected: () -> Unit
    ) {
        // A start while monitoring begins again, so a crash already handled can be detected anew.
        if (isMonitoring) stopMonitoring()

        statusCallback = onStatusChanged
        crashCallback = onCrashDetected
        crashTriggered = false
        crashScore = 0
        latestImpact = 0f
        latestRotation = 0f
        latestSpeedKmh = 0f
        stateLabel = "Monitoring"
        isMonitoring = true
        lastSpeedUpdateAt = 0L
        speedUpdateInProgress = false
        lastStatusPushAt = 0L

        // A device without this sensor returns null, and monitoring goes on with the other sensor
        // only.
        accelerometer?.also {
            sensorManager.registerListener(
                this,
                it,
                SensorManager.SENSOR_DELAY_NORMAL
            )
        }

        gyroscope?.also {
            sensorManager.registerListener(
                this,
                it,
                SensorManager.SENSOR_DELAY_NORMAL
            )
        }

        // Forced so the first speed fix does not wait 30 seconds; it still needs a location
        // permission.
        maybeUpdateSpeed(force = true)
        pushStatus(force = true)
    }

    fun stopMonitoring() {
        sensorManager.unregisterListener(this)
        isMonitoring = false
        latestImpact = 0f
        latestRotation = 0f
        latestSpeedKmh = 0f
        crashScore = 0
        stateLabel = "Stopped"
        crashTriggered = false
        speedUpdateInProgress = false
        pushStatus(force = true)
    }

    /**
     * Sets fixed values, each past its threshold (24 > 18, 7 > 5, 68 > 25, score 7 ≥ 6), without
     * checking isMonitoring, and shares the latch with real detection.
     */
    fun simulateCrash() {
        latestImpact = 24f
        latestRotation = 7f
        latestSpeedKmh = 68f
        crashScore = 7
        stateLabel = "Crash Detected"
        pushStatus(force = true)

        if (!crashTriggered) {
            crashTriggered = true
            crashCallback?.invoke()
        }
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (!isMonitoring || event == null) return

        val now = System.currentTimeMillis()
        // Speed is polled only from here and from startMonitoring, so without sensor events it is
        // not refreshed.
        maybeUpdateSpeed(force = false)

        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> {
                val x = event.values[0]
                val y = event.values[1]
                val z = event.values[2]

                val magnitude = sqrt(x * x + y * y + z * z)
                // Accelerometer readings include gravity in m/s², so a still phone reads about
                // 9.81 and gives an impact near 0; a magnitude of 25 gives 15.19, which scores 2.
                val linearImpact = abs(magnitude - SensorManager.GRAVITY_EARTH)

                latestImpact = linearImpact

                when {
                    linearImpact > 18f -> addScore(3, now)
                    linearImpact > 12f -> addScore(2, now)
                }
            }

            Sensor.TYPE_GYROSCOPE -> {
                val rx = event.values[0]
                val ry = event.values[1]
                val rz = event.values[2]

                val rotation = sqrt(rx * rx + ry * ry + rz * rz)
                latestRotation = rotation

                when {
                    rotation > 5.0f -> addScore(2, now)
                    rotation > 3.5f -> addScore(1, now)
                }
            }
        }

        // Speed adds a point only to an event that scored an impact or rotation; speed alone is driving.
        if (latestSpeedKmh > 25f && lastScoreTimestamp == now) {
            addScore(1, now)
        }

        // Recomputes the label from the current score on every event, replacing any label set
        // earlier.
        updateState()
        pushStatus(force = false)

        // Example within 3 seconds at over 25 km/h: an impact of 20 adds 3, plus 1 for speed. A
        // rotation of 5.5 then adds 2, plus 1. The total of 7 fires the callback.
        if (crashScore >= 6 && !crashTriggered) {
            crashTriggered = true
            stateLabel = "Crash Detected"
            pushStatus(force = true)
            crashCallback?.invoke()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    private fun addScore(points: Int, timestamp: Long) {
        // A gap of exactly 3000 ms keeps the score; with the last points at 10000 ms, new points
        // at 13001 ms start from 0.
        if (timestamp - lastScoreTimestamp > SCORE_RESET_WINDOW_MS) {
            crashScore = 0
        }

        crashScore += points
        lastScoreTimestamp = timestamp
    }

    private fun updateState() {
        stateLabel = when {
            !isMonitoring -> "Stopped"
            crashScore >= 6 -> "Crash Detected"
            crashScore >= 3 -> "Possible Crash"
            else -> "Monitoring"
        }
    }

    private fun maybeUpdateSpeed(force: Boolean) {
        val now = System.currentTimeMillis()
        // Skipped unless forced or unless at least 30 s have passed since the last request
        // started.
        if (!force && now - lastSpeedUpdateAt < SPEED_UPDATE_INTERVAL_MS) return
        if (speedUpdateInProgress) return

        updateSpeed()
    }

    @SuppressLint("MissingPermission")
    private fun updateSpeed() {
        // Without permission lastSpeedUpdateAt stays unchanged, so each sensor event checks again
        // and speed keeps its last value.
        if (!hasLocationPermission()) return

        speedUpdateInProgress = true
        // Stamped when the request starts, so the 30 s interval counts from the request, not from
        // its result.
        lastSpeedUpdateAt = System.currentTimeMillis()

        fusedLocationClient.getCurrentLocation(
            Priority.PRIORITY_BALANCED_POWER_ACCURACY,
            CancellationTokenSource().token
        )
            .addOnSuccessListener { location ->
                if (location != null) {
                    // Location speed is in m/s, so 10 m/s becomes 36 km/h; a null fix keeps the
                    // previous speed.
                    latestSpeedKmh = location.speed * 3.6f
                    pushStatus(force = true)
                }
            }
            .addOnCompleteListener {
                // Complete runs after success and after failure, so the flag is cleared either
                // way.
                speedUpdateInProgress = false
            }
            .addOnFailureListener {
                speedUpdateInProgress = false
            }
    }

    private fun hasLocationPermission(): Boolean {
        val fine = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        val coarse = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        return fine || coarse
    }

    private fun pushStatus(force: Boolean) {
        val now = System.currentTimeMillis()
        // Unforced pushes come at most once per 2 s; a push at 5000 ms blocks other unforced
        // pushes until 7000 ms.
        if (!force && now - lastStatusPushAt < STATUS_PUSH_INTERVAL_MS) return

        lastStatusPushAt = now
        statusCallback?.invoke(
            CrashDetectionStatus(
                isMonitoring = isMonitoring,
                impactValue = latestImpact,
                rotationValue = latestRotation,
                speedKmh = latestSpeedKmh,
                crashScore = crashScore,
                stateLabel = stateLabel
            )
        )
    }

    companion object {
        private const val SCORE_RESET_WINDOW_MS = 3000L
        private const val SPEED_UPDATE_INTERVAL_MS = 30_000L
        private const val STATUS_PUSH_INTERVAL_MS = 2000L
    }
}
