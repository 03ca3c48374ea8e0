package com.lorleren.app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import com.lorleren.app.crash.CrashDetectionService
import com.lorleren.app.settings.ProtectionMode
import com.lorleren.app.security.SecurityStorage
import com.lorleren.app.settings.SafetySettingsStorage
import com.lorleren.stubs.backend.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CrashCountdownTest : BackendTest() {
    /**
     * A paid account with a complete profile, so the home screen shows "Subscription Active" and
     * the simulation controls are reachable.
     */
    @Before
    fun setUp() {
        storeSession(app, "ada@example.com", paid = true, completeProfile = true)
    }

    @Test
    fun simulatedCrashOpensTheCountdownAndImOkReturnsHomeWithNothingSent() {
        val driver = openMainActivity().waitFor("Subscription Active")
            .click("Developer Test Mode").click("Simulate Crash").waitFor("Possible Crash Detected")
        // Only looper time moves here; after two simulated seconds no text may contain "10".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(driver.has("10"))
        driver.click("I'm OK").waitFor("Activate Emergency Mode")
        // Twelve more simulated seconds after cancelling must produce no backend event, so the
        // cancel also dropped the pending send.
        repeat(12) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        assertTrue(StubBackend.events.isEmpty())
    }

    @Test
    fun journeyServiceTurnsAnImpactIntoTheCountdownWhichSendsACrashAtZero() {
        // With a PIN set the app opens locked; the countdown shows over the lock and must still send.
        SecurityStorage.setPin(app, "1234")
        val crash = armedJourneyCrash()
        crash()
        // The service first tries a direct start of MainActivity with the countdown extra.
        val launch = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, launch.component?.className)
        assertTrue(launch.getBooleanExtra("open_crash_countdown", false))
        // Android 10 and later block that start from the background; the full-screen alert opens it.
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // `single` requires exactly one notification with a full-screen intent, and its channel
        // must be high importance.
        val alert = shadowOf(notifications).allNotifications.single { it.fullScreenIntent != null }
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel(alert.channelId).importance)

        // Opens the activity from the alert's saved intent, the same path a user's full-screen
        // launch would take.
        val driver = openMainActivity(shadowOf(alert.fullScreenIntent).savedIntent).waitFor("Possible Crash Detected")
        // Twenty 500 ms steps give 10 simulated seconds, and the 50 ms real sleeps let background
        // sends progress.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); Thread.sleep(50) }
        driver.waitUntil("a CRASH event") { StubBackend.events.any { it.eventType == "CRASH" } }
        driver.waitFor("Deactivate Emergency")
    }

    @Test
    fun aStartOfTheJourneyServiceDetectsASecondCrash() {
        val crash = armedJourneyCrash()
        crash()
        assertTrue(shadowOf(app).nextStartedActivity.getBooleanExtra("open_crash_countdown", false))
        crash()
        // The first launch was already taken from the queue, so a second launch would show up
        // here.
        assertEquals(null, shadowOf(app).nextStartedActivity)

        journeyService.startCommand(0, 2)
        crash()
        assertTrue(shadowOf(app).nextStartedActivity.getBooleanExtra("open_crash_countdown", false))
    }

    /**
     * Kept so a test can send the running service another start command.
     */
    private lateinit var journeyService: ServiceController<CrashDetectionService>

    // Arms Journey mode, starts the crash service, and returns a crash: two hard impacts (about
    // 20 m/s² past gravity) within the scoring window.
    private fun armedJourneyCrash(): () -> Unit {
        // Armed flag and JOURNEY mode are saved before the service is created and started.
        SafetySettingsStorage.saveProtectionArmed(app, true)
        SafetySettingsStorage.saveLastProtectionMode(app, ProtectionMode.JOURNEY)
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        // Registers a shadow accelerometer so the service has one to listen to.
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        sensors.addSensor(accelerometer)
        journeyService = Robolectric.buildService(CrashDetectionService::class.java, Intent(CrashDetectionService.ACTION_START))
            .create().startCommand(0, 1)
        return {
            repeat(2) {
                // Both readings go to every registered listener back to back, with no looper time
                // between them.
                sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(30f, 0f, 0f)).build())
            }
        }
    }
}
