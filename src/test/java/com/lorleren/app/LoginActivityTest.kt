/*
 * Tests the sign-in screen's three paths through a ComposeDriver: creating an account, signing in,
 * and resetting a password with an emailed code. Each successful path must end with LoginActivity
 * finishing, MainActivity being the next started activity, and a stored session. Accounts for
 * sign-in and reset are created directly through the API before the screen opens.
 */
package com.lorleren.app

import android.app.Activity
import com.lorleren.app.network.RegisterRequest
import com.lorleren.app.network.RetrofitClient
import com.lorleren.app.security.LoginSessionStorage
import com.lorleren.stubs.backend.StubBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest : BackendTest() {

    /**
     * `setup()` runs the activity through create, start and resume, so its Compose content exists
     * before the driver reads it.
     */
    private fun open(): Pair<Activity, ComposeDriver> {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        return activity to ComposeDriver(activity)
    }

    /**
     * Polls for up to 5 s of real time while idling the looper. On timeout the failure message is
     * the screen's text. It then checks that MainActivity was started and a session saved.
     */
    private fun assertOpensMain(activity: Activity, driver: ComposeDriver) {
        val end = System.currentTimeMillis() + 5000
        while (!activity.isFinishing && System.currentTimeMillis() < end) {
            driver.idle(); Thread.sleep(20)
        }
        assertTrue(driver.allText(), activity.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(LoginSessionStorage.isLoggedIn(activity))
    }

    /**
     * Registers directly through the API with no phone number, so sign-in tests start with an
     * existing account.
     */
    private fun register(email: String, password: String) = runBlocking {
        RetrofitClient.apiService.registerAccount(RegisterRequest(email, null, password, "Ada", "Lovelace"))
    }

    @Test
    fun createAccountSavesSessionAndOpensMain() {
        val (activity, driver) = open()
        driver.click("Create a new account")
            .type("First name", "Ada").type("Last name", "Lovelace")
            .type("Email", "ada@example.com").type("Phone number", "0821234567")
            .type("Password", "secret12")
            .click("Create Account")
        assertOpensMain(activity, driver)
        assertEquals("ada@example.com", LoginSessionStorage.getAccountEmail(activity))
        assertEquals("Ada", LoginSessionStorage.getAccountFirstName(activity))
    }

    @Test
    fun signInRejectsBlankFieldAndWrongPasswordThenSucceeds() {
        register("ada@example.com", "secret12")
        val (activity, driver) = open()
        // Only the email is filled in, so the blank password brings up the empty-field message.
        driver.type("Email or phone number", "ada@example.com").click("Sign In")
        driver.waitFor("Enter your email or phone number and your password.")
        // A wrong password keeps the screen open with no session saved.
        driver.type("Password", "wrong-one").click("Sign In")
        driver.waitFor("Incorrect email/phone or password.")
        assertFalse(activity.isFinishing)
        assertFalse(LoginSessionStorage.isLoggedIn(activity))

        driver.type("Password", "secret12").click("Sign In")
        assertOpensMain(activity, driver)
    }

    @Test
    fun passwordResetWithEmailedCodeLetsTheNewPasswordSignIn() {
        register("ada@example.com", "secret12")
        val (activity, driver) = open()
        driver.click("Forgot password?")
            .type("Email or phone number", "ada@example.com")
            .click("Send Reset Code")
        driver.waitFor("A reset code has been sent.")
        // Reads the code the backend generated for this email; `!!` fails the test if none was
        // sent.
        driver.type("6-digit reset code", StubBackend.lastResetCode("ada@example.com")!!)
            .type("New password", "newpass34").type("Confirm new password", "newpass34")
            .click("Reset Password", 1)
            .waitFor("Password reset. Go back to sign in")
        driver.click("Back to Sign In")
            .type("Email or phone number", "ada@example.com").type("Password", "newpass34")
            .click("Sign In")
        assertOpensMain(activity, driver)
    }
}
