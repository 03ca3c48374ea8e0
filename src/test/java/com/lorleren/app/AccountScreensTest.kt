package com.lorleren.app

import com.lorleren.app.security.LoginSessionStorage
import com.lorleren.stubs.backend.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountScreensTest : BackendTest() {
    @Test
    fun signOutReturnsToLoginWithTheSessionGone() {
        storeSession(app, "ada@example.com")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        ComposeDriver(controller.get()).click("My Account").waitFor("Email: ada@example.com").waitFor("Name: Ada Lovelace").click("Sign Out")
        assertEquals(LoginActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component?.className)
        assertTrue(controller.get().isFinishing)
        assertFalse(LoginSessionStorage.isLoggedIn(app))
    }

    @Test
    fun unpaidAccountSeesThePlansAndAfterPaymentARefreshShowsItActive() {
        storeSession(app, "ada@example.com", completeProfile = true)
        val driver = openMainActivity().waitFor("Subscription Required")
        assertFalse(driver.isEnabled("Activate Emergency Mode"))
        driver.click("Activate Subscription").waitFor("Refresh Subscription").waitFor("Subscription Required")
            .waitFor("Monthly Protection: R99 / monthly").waitFor("Annual Protection: R990 / annual")

        StubBackend.markSubscriptionPaid("ada@example.com")
        driver.click("Refresh Subscription").waitFor("Subscription Active").waitFor("Current plan: Monthly Protection")
        driver.click("Back to Home").waitFor("Subscription / Renewal").waitFor("Renews / ends")
        assertTrue(driver.isEnabled("Activate Emergency Mode"))

        // A session the backend no longer knows: Home names the refusal and drops the renewal line.
        StubBackend.sessions.clear()
        driver.click("FAQ / How Street Sentinel Works").click("Back to App").waitFor("Your session has expired. Please sign in again.")
        assertFalse(driver.has("Renews / ends"))
    }
}
