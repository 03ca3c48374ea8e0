package com.lorleren.app

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.lorleren.app.push.LorleRenFirebaseMessagingService
import com.lorleren.stubs.backend.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A new token reaches the backend, pushes post their notifications, and a tap opens the screen named. */
@RunWith(RobolectricTestRunner::class)
class PushMessagingTest : BackendTest() {
    /**
     * Only created, never started or bound. JUnit makes a new test instance per method, so each
     * test gets its own service.
     */
    private val service = Robolectric.buildService(LorleRenFirebaseMessagingService::class.java).create().get()

    @Test
    fun newTokenIsRegisteredForTheSignedInAccount() {
        // The session must exist before the token arrives. The returned id is the account the
        // stored token must belong to.
        val accountId = storeSession(app, "push@example.com")

        service.onNewToken("fresh-token")

        // Polls for up to 5 s instead of asserting at once. Each pass runs whatever is queued on
        // Robolectric's paused main looper and then sleeps 20 ms so other threads can progress.
        val end = System.currentTimeMillis() + 5000
        while (StubBackend.deviceTokens.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // single() fails when nothing arrived before the deadline or when more than one token was
        // stored.
        val stored = StubBackend.deviceTokens.single()
        assertEquals(accountId, stored.accountId)
        // The expected token is FirebaseMessaging's own, not the "fresh-token" argument. In the
        // stub it is a random UUID per process, so the two never match.
        assertEquals(FirebaseMessaging.getInstance().token.result, stored.fcmToken)
        assertEquals("android", stored.platform)
    }

    @Test
    fun trustedCircleAndEmergencyMessagesPostNotificationsThatOpenTheirScreens() {
        storeSession(app, "ada@example.com", paid = true)
        service.onMessageReceived(RemoteMessage(mapOf("alertType" to "TRUSTED_CIRCLE_INVITE", "message" to "Sam added you.")))
        service.onMessageReceived(RemoteMessage(mapOf("alertType" to "HIJACKING", "alertId" to "41")))
        // An empty payload must post nothing, which is why the count below is 2 for three
        // messages.
        service.onMessageReceived(RemoteMessage(emptyMap()))

        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals(2, manager.allNotifications.size)
        val inviteNotification = manager.allNotifications.single { it.channelId == "street_sentinel_trusted_circle_requests_v1" }
        assertEquals("Trusted Circle Request", inviteNotification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Sam added you.", inviteNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val emergencyNotification = manager.getNotification(62041)
        assertEquals("street_sentinel_critical_alerts_v4", emergencyNotification.channelId)
        assertEquals("Hijacking alert received. Open Street Sentinel for details.", emergencyNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // A tap opens the notification's screen, fresh or while the other one shows.
        val invite = shadowOf(inviteNotification.contentIntent).savedIntent
        // savedIntent is the Intent wrapped by each notification's PendingIntent.
        val emergency = shadowOf(emergencyNotification.contentIntent).savedIntent
        val screens = mapOf(invite to "Invite Trusted Contact", emergency to "Refresh Alerts")
        // Each screen is opened once by a fresh launch through setup() and once through newIntent
        // on a running activity.
        for ((first, second) in listOf(invite to emergency, emergency to invite)) {
            val controller = Robolectric.buildActivity(MainActivity::class.java, first).setup()
            val driver = ComposeDriver(controller.get()).waitFor(screens.getValue(first))
            controller.newIntent(second)
            driver.waitFor(screens.getValue(second))
        }
    }
}
