/*
 * Checks that protection arms only for a signed-in, paid account, and what the armed service does
 * once started. The shortcut activity decides whether to start LorleRenArmedService and records
 * the mode, the armed flag and the status source. When the service gets ACTION_START it starts
 * CrashDetectionService and shows a foreground notification. ACTION_STOP stops both, and a start
 * with an unknown mode makes the service stop itself. Started and stopped services are read back
 * through Robolectric's shadow queues, so each `nextStartedService` call takes the next queued
 * entry.
 */
package com.lorleren.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.lorleren.app.alerts.LorleRenArmedService
import com.lorleren.app.crash.CrashDetectionService
import com.lorleren.app.settings.ProtectionMode
import com.lorleren.app.settings.ProtectionModeStatusStorage
import com.lorleren.app.settings.SafetySettingsStorage
import com.lorleren.stubs.backend.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArmedProtectionTest : BackendTest() {
    /**
     * Launches the shortcut activity with the journey action and blocks until it finishes, so any
     * service start or saved setting it makes exists before the caller asserts.
     */
    private fun runJourneyShortcut() {
        val activity = Robolectric.buildActivity(
            ShortcutModeActivity::class.java,
            Intent("com.lorleren.app.shortcut.JOURNEY")
        ).setup().get()
        ComposeDriver(activity).waitUntil("the shortcut finishing") { activity.isFinishing }
    }

    @Test
    fun journeyShortcutArmsOnlyForASignedInPaidAccount() {
        // Seeding HOME_GUARD lets the later asserts tell whether a shortcut run replaced the last
        // mode.
        SafetySettingsStorage.saveLastProtectionMode(app, ProtectionMode.HOME_GUARD)
        runJourneyShortcut()
        // With no session, nothing is queued, so the shadow returns null.
        assertNull(shadowOf(app).nextStartedService)

        // Signed in but unpaid: still no service, the armed flag stays false and HOME_GUARD is
        // kept.
        storeSession(app, "ada@example.com")
        runJourneyShortcut()
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(SafetySettingsStorage.loadProtectionArmed(app))
        assertEquals(ProtectionMode.HOME_GUARD, SafetySettingsStorage.loadLastProtectionMode(app))

        // The same shortcut now succeeds. It passes the mode as the name "JOURNEY", saves the
        // armed flag and mode, and tags the status source "Icon Shortcut".
        StubBackend.markSubscriptionPaid("ada@example.com")
        runJourneyShortcut()
        val started = shadowOf(app).nextStartedService
        assertEquals(LorleRenArmedService::class.java.name, started.component?.className)
        assertEquals(LorleRenArmedService.ACTION_START, started.action)
        assertEquals("JOURNEY", started.getStringExtra(LorleRenArmedService.EXTRA_PROTECTION_MODE))
        assertTrue(SafetySettingsStorage.loadProtectionArmed(app))
        assertEquals(ProtectionMode.JOURNEY, SafetySettingsStorage.loadLastProtectionMode(app))
        assertEquals("Icon Shortcut", ProtectionModeStatusStorage.load(app).source)
    }

    /**
     * Explicit intent to the armed service; a null mode is used for ACTION_STOP, which needs none.
     */
    private fun armedIntent(action: String, mode: String?) =
        Intent(app, LorleRenArmedService::class.java).setAction(action)
            .putExtra(LorleRenArmedService.EXTRA_PROTECTION_MODE, mode)

    @Test
    fun journeyStartRunsCrashDetectionWithNotificationAndStopRemovesBoth() {
        // The service is created directly and `onStartCommand` is called by hand with start ids 1,
        // 2 and 3 on one instance.
        val service = Robolectric.buildService(LorleRenArmedService::class.java).create().get()
        service.onStartCommand(armedIntent(LorleRenArmedService.ACTION_START, "JOURNEY"), 0, 1)

        val crash = shadowOf(app).nextStartedService
        assertEquals(CrashDetectionService::class.java.name, crash.component?.className)
        assertEquals(CrashDetectionService.ACTION_START, crash.action)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Journey protection active", shadowOf(notification).contentTitle)
        // The notification's tap intent carries the emergency-screen extra.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertTrue(tap.getBooleanExtra("open_street_sentinel_emergency", false))
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals(1, shadowOf(nm).allNotifications.size)

        // Stop stops crash detection, stops the service itself, drops the foreground state and
        // leaves no notification posted.
        service.onStartCommand(armedIntent(LorleRenArmedService.ACTION_STOP, null), 0, 2)
        assertEquals(CrashDetectionService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertEquals(0, shadowOf(nm).allNotifications.size)

        // The lock-screen banner switch: the notification shows there when on, hidden when off.
        assertEquals(Notification.VISIBILITY_PUBLIC, notification.visibility)
        // The banner setting is read again on each start, so the same instance's third start gives
        // a secret notification.
        SafetySettingsStorage.save(app, SafetySettingsStorage.load(app).copy(lockScreenBannerEnabled = false))
        service.onStartCommand(armedIntent(LorleRenArmedService.ACTION_START, "JOURNEY"), 0, 3)
        assertEquals(Notification.VISIBILITY_SECRET, shadowOf(service).lastForegroundNotification.visibility)
    }

    @Test
    fun startWithoutAValidModeStopsItself() {
        val service = Robolectric.buildService(LorleRenArmedService::class.java).create().get()
        // An unknown mode name stops the service and also stops crash detection.
        service.onStartCommand(armedIntent(LorleRenArmedService.ACTION_START, "NOT_A_MODE"), 0, 1)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(CrashDetectionService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }
}
