package com.lorleren.app

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import com.lorleren.app.alerts.SilentThreatLocationPingService
import com.lorleren.stubs.backend.StubBackend
import android.os.Vibrator
import com.lorleren.app.settings.SafetySettingsStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class EmergencyActivationTest : BackendTest() {
    @Before
    fun setUp() {
        // The permission and a current GPS fix make alerts carry -33.92, 18.42. The fix is stamped
        // now, so it is recent.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -33.92; longitude = 18.42; time = System.currentTimeMillis()
        })
    }

    /**
     * Drains the started-service queue, so each call returns only starts made since the previous
     * call.
     */
    private fun startedServices(): List<Intent> = generateSequence { shadowOf(app).nextStartedService }.toList()

    private fun send(driver: ComposeDriver, choice: String, button: String) = driver.click(choice).click(button)

    /**
     * Total vibration time recorded by the shadow vibrator. 0 means it never vibrated.
     */
    private fun vibratedMs() = shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds

    @Test
    fun breakdownAndHijackingReachTheBackendWithTheLocationAndDeactivationStopsPings() {
        storeSession(app, "ada@example.com", paid = true, completeProfile = true)
        // With the silent-threat close and vibration switches off the app stays open and still.
        SafetySettingsStorage.save(app, SafetySettingsStorage.load(app).copy(closeAppAfterSilentThreat = false, vibrateAfterSilentAlert = false))
        val driver = openMainActivity().waitFor("Subscription Active").click("Activate Emergency Mode")

        send(driver, "Breakdown / Stranded Roadside", "Send Breakdown Alert").waitFor("Deactivate Emergency")
        val breakdown = StubBackend.events.single()
        assertEquals(listOf("BREAKDOWN", -33.92, 18.42), listOf(breakdown.eventType, breakdown.latitude, breakdown.longitude))

        send(driver.click("Back To Choices"), "Hijacking - Silent Alert", "Send Silent Hijacking Alert").waitFor("Silent alert sent.")
        // last() is used because the breakdown event stays in the list.
        val hijacking = StubBackend.events.last()
        assertEquals(listOf("HIJACKING", -33.92, 18.42), listOf(hijacking.eventType, hijacking.latitude, hijacking.longitude))
        val ping = startedServices().single { it.component?.className == SilentThreatLocationPingService::class.java.name }
        assertEquals(SilentThreatLocationPingService.ACTION_START, ping.action)
        // -1 is the default, so a missing event id fails the comparison.
        assertEquals(hijacking.id, ping.getIntExtra(SilentThreatLocationPingService.EXTRA_EVENT_ID, -1))
        assertFalse(driver.activity.isFinishing)
        assertEquals(0L, vibratedMs())

        driver.click("Deactivate Emergency").waitFor("Emergency deactivated.").waitFor("Activate Emergency Mode")
        // The queue was drained above, so last() sees only starts made by the deactivation.
        assertEquals(SilentThreatLocationPingService.ACTION_STOP, startedServices().last().action)
        // Deactivation must resolve both the breakdown and the hijacking event.
        assertTrue(StubBackend.events.all { it.status == "resolved" })
    }

    @Test
    fun silentAlertVibratesClosesTheAppAndSparesThisNumberThenTheArmedNotificationDeactivatesIt() {
        storeSession(app, "ada@example.com", paid = true, completeProfile = true)
        // Close and vibrate are left as loaded, and this test expects both to happen. The log
        // check relies on the tag "LorleRenSMS" and the text "extraSuppressed=1".
        SafetySettingsStorage.save(app, SafetySettingsStorage.load(app).copy(doNotSmsThisDeviceNumber = "0820000009"))
        val driver = openMainActivity().waitFor("Subscription Active").click("Activate Emergency Mode")
        send(driver, "Kidnapping - Silent Alert", "Send Silent Kidnapping Alert")
        driver.waitUntil("the app closing") { driver.activity.isFinishing }
        assertTrue(vibratedMs() > 0)
        assertTrue(ShadowLog.getLogsForTag("LorleRenSMS").any { "extraSuppressed=1" in it.msg })

        // Opened again from the armed notification, the screen shows the emergency the backend holds.
        val fromNotification = Intent(app, MainActivity::class.java).putExtra("open_street_sentinel_emergency", true)
        openMainActivity(fromNotification).click("Deactivate Emergency").waitFor("Emergency deactivated.")
        assertFalse(StubBackend.emergencies["SS-TEST-1"]!!.emergencyActive)
    }

    @Test
    fun incompleteProfileAndUnpaidSubscriptionAreRefusedWithNothingSent() {
        // This intent opens Main directly on the emergency screen.
        val fromNotification = Intent(app, MainActivity::class.java).putExtra("open_street_sentinel_emergency", true)

        // The first account is paid with an incomplete profile; the second has a complete profile
        // but is unpaid. Each is refused with its own message.
        storeSession(app, "paid@example.com", paid = true)
        send(openMainActivity(fromNotification), "Breakdown / Stranded Roadside", "Send Breakdown Alert")
            .waitFor("Complete your profile before emergency features can be used.")

        storeSession(app, "unpaid@example.com", completeProfile = true)
        send(openMainActivity(fromNotification), "Breakdown / Stranded Roadside", "Send Breakdown Alert")
            .waitFor("An active subscription is required")
        assertTrue(StubBackend.events.isEmpty())
    }
}
