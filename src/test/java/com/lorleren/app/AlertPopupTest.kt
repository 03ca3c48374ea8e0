package com.lorleren.app

import android.os.Vibrator
import com.lorleren.stubs.backend.AppAlert
import com.lorleren.stubs.backend.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class AlertPopupTest : BackendTest() {
    @Before
    fun setUp() {
        // Any tone can be played; the loud alert vibrates once its tone has started.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(20_000, 0) }
    }

    private fun toneOn() = shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating

    private fun alertFor(accountId: Int, id: Int, type: String) = AppAlert(
        id, null, "SS-OTHER", null, accountId, null, "Ada", "trusted_circle", alertType = type,
        title = "$type alert from Bob", message = "Bob raised an emergency.", severity = "critical",
        latitude = -33.9, longitude = 18.4, createdAt = "2024-01-01T00:00:00Z"
    )

    @Test
    fun newAlertPopsUpOnceWithTheToneAndIsMarkedReadFromThePopup() {
        val accountId = storeSession(app, "ada@example.com")
        StubBackend.appAlerts += alertFor(accountId, 900, "CRASH")
        val driver = openMainActivity().waitFor("CRASH alert from Bob").waitFor("From: trusted circle")
        driver.waitUntil("the loud tone") { toneOn() }

        // Leaving the popup stops the tone; the next refresh (of a changed list) shows no popup again.
        StubBackend.appAlerts.single().latitude = -34.0
        driver.click("Open Active Alerts").waitFor("Location: -34.0, 18.4")
        assertFalse(toneOn())
        driver.idle()
        assertFalse(driver.has("New Street Sentinel Alert") || toneOn())

        // A second, newer alert pops up with the tone; marking it read there reaches the stand-in.
        StubBackend.appAlerts += alertFor(accountId, 901, "MEDICAL")
        driver.click("Refresh Alerts").waitFor("MEDICAL alert from Bob").waitUntil("the loud tone") { toneOn() }
        driver.click("Mark as Read - Stop Tone").waitUntil("alert read") { StubBackend.appAlerts.last().status == "read" }
        assertFalse(toneOn())
        driver.waitFor("Status: Read")
        assertEquals("unread", StubBackend.appAlerts.first().status)
    }
}
