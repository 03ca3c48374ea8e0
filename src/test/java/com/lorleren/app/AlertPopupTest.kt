package com.lorleren.app

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Looper
import android.os.Vibrator
import com.lorleren.app.alerts.AlertSoundPlayer
import com.lorleren.app.settings.AlertToneStorage
import com.lorleren.stubs.backend.AppAlert
import com.lorleren.stubs.backend.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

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

    private val audio get() = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private fun alarmVolume() = audio.getStreamVolume(AudioManager.STREAM_ALARM)

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun loudToneEndsAtItsAutoStopWithVibrationOffAndTheVolumeRestored() {
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0)
        AlertSoundPlayer.playLoudAlert(app)
        idleFor(1_000)
        assertTrue(toneOn())
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), alarmVolume())

        idleFor(20_000)
        assertFalse(toneOn())
        assertEquals(2, alarmVolume())
    }

    @Test
    fun aPlaybackErrorAfterTheTestToneStartedPlaysTheFallbackUntilTheAutoStop() {
        // The bundled tone fails a second into playback; the system alarm tone then plays. As on a
        // device, a call on a released player throws.
        val bundledTone = DataSource.toDataSource(app, AlertToneStorage.getDefaultLorleRenToneUri(app))
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow ->
            shadow.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE
            players += shadow
        }
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            ShadowMediaPlayer.MediaInfo(20_000, 0).apply {
                if (source == bundledTone) scheduleErrorAtOffset(1_000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
            }
        }
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0)
        AlertSoundPlayer.playTestAlertTone(app)
        idleFor(2_000)
        assertEquals(listOf(ShadowMediaPlayer.State.END, ShadowMediaPlayer.State.STARTED), players.map { it.state })

        idleFor(3_000)
        assertEquals(listOf(ShadowMediaPlayer.State.END, ShadowMediaPlayer.State.END), players.map { it.state })
        assertEquals(2, alarmVolume())
    }
}
