package com.lorleren.app

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.lorleren.app.network.CustomerAccount
import com.lorleren.app.security.LoginSessionStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    /**
     * Only created, not shown: the splash animation never stops asking for frames, and under
     * Robolectric's paused clock that keeps the looper busy forever. The timed navigation runs on
     * the main looper all the same.
     */
    private fun nextActivityAfterSplash(): String? {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).create().get()
        // Nothing may open by 3.9 s, and the next screen must have opened by 4.1 s, so the delay
        // is about 4 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900))
        assertNull("nothing opens before 4 s", shadowOf(splash).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        return shadowOf(splash).nextStartedActivity?.component?.className
    }

    @Test
    fun withoutSessionOpensLoginAfterFourSeconds() {
        assertEquals(LoginActivity::class.java.name, nextActivityAfterSplash())
    }

    @Test
    fun withStoredSessionOpensMain() {
        // Robolectric gives each test a fresh application, so only this test sees a stored
        // session.
        LoginSessionStorage.saveSession(RuntimeEnvironment.getApplication(), "token-1", CustomerAccount(id = 1, email = "a@b.c"))
        assertEquals(MainActivity::class.java.name, nextActivityAfterSplash())
    }
}
