package com.lorleren.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.lorleren.app.network.RegisterRequest
import com.lorleren.app.network.RetrofitClient
import com.lorleren.app.push.LorleRenFirebaseMessagingService
import com.lorleren.app.security.LoginSessionStorage
import com.lorleren.stubs.backend.StubBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 19: a new token reaches the backend, and pushes post their notifications. */
@RunWith(RobolectricTestRunner::class)
class PushMessagingTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val service = Robolectric.buildService(LorleRenFirebaseMessagingService::class.java).create().get()

    @Before
    fun setUp() {
        StubBackend.ensureStarted()
        StubBackend.reset()
    }

    @Test
    fun newTokenIsRegisteredForTheSignedInAccount() {
        val auth = runBlocking {
            RetrofitClient.apiService.registerAccount(RegisterRequest("push@example.com", "0820000019", "secret19", "Pat", "Push"))
        }
        LoginSessionStorage.saveSession(context, auth.token!!, auth.account)

        service.onNewToken("fresh-token")

        val end = System.currentTimeMillis() + 5000
        while (StubBackend.deviceTokens.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val stored = StubBackend.deviceTokens.single()
        assertEquals(auth.account!!.id, stored.accountId)
        assertEquals(FirebaseMessaging.getInstance().token.result, stored.fcmToken)
        assertEquals("android", stored.platform)
    }

    @Test
    fun trustedCircleAndEmergencyMessagesPostNotifications() {
        service.onMessageReceived(RemoteMessage(mapOf("alertType" to "TRUSTED_CIRCLE_INVITE", "message" to "Sam added you.")))
        service.onMessageReceived(RemoteMessage(mapOf("alertType" to "HIJACKING", "alertId" to "41")))
        service.onMessageReceived(RemoteMessage(emptyMap()))

        val manager = shadowOf(context.getSystemService(NotificationManager::class.java))
        assertEquals(2, manager.allNotifications.size)
        val invite = manager.allNotifications.single { it.channelId == "street_sentinel_trusted_circle_requests_v1" }
        assertEquals("Trusted Circle Request", invite.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Sam added you.", invite.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val emergency = manager.getNotification(62041)
        assertEquals("street_sentinel_critical_alerts_v4", emergency.channelId)
        assertEquals("Hijacking alert received. Open Street Sentinel for details.", emergency.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }
}
