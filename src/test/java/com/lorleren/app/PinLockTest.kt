/*
 * Tests the profile PIN lock across background and return, modelled as pause, stop, restart and
 * resume of MainActivity's controller. It covers setting a PIN with a confirmation check,
 * unlocking with a wrong and a right PIN, and removing the lock. One return after the document
 * picker does not relock. The emergency screen shows over the lock with the screen kept on until
 * the user leaves it.
 */
package com.lorleren.app

import android.content.Intent
import android.view.WindowManager
import com.lorleren.app.security.SecurityStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PinLockTest : BackendTest() {
    @Before
    fun setUp() {
        // Each test runs signed in, so MainActivity shows its home screen rather than sign-in.
        storeSession(app, "ada@example.com")
    }

    private fun toBackgroundAndBack(controller: ActivityController<MainActivity>) {
        // Mimics leaving and returning, the lifecycle path that triggers the lock.
        controller.pause().stop().restart().resume()
    }

    private fun unlock(driver: ComposeDriver, pin: String) = driver.waitFor("Street Sentinel Locked").type("PIN", pin).click("Unlock")

    @Test
    fun pinIsSetLocksAfterBackgroundChecksThePinAndIsRemoved() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val driver = ComposeDriver(controller.get()).waitFor("Profile Lock: Not Enabled").click("Enable Profile Lock")
        // A mismatched confirmation is rejected and no PIN is saved yet.
        driver.type("PIN", "1234").type("Confirm PIN", "1243").click("Save PIN").waitFor("The PINs do not match.")
        driver.type("Confirm PIN", "1234").click("Save PIN").waitFor("Profile Lock: Enabled")

        toBackgroundAndBack(controller)
        unlock(driver, "9999").waitFor("Incorrect PIN. Try again.")
        unlock(driver, "1234").waitFor("Profile Lock: Enabled")

        driver.click("Manage Profile Lock").click("Remove Profile Lock").waitFor("Profile Lock: Not Enabled")
        assertFalse(SecurityStorage.isPinEnabled(app))
        // After removal, returning from the background must not show the lock.
        toBackgroundAndBack(controller)
        driver.idle()
        assertFalse(driver.has("Street Sentinel Locked"))
    }

    @Test
    fun lockOnStartSkipsTheDocumentPickerReturnAndGivesBackTheLockedScreen() {
        // The PIN is set before launch, so the activity opens locked.
        SecurityStorage.setPin(app, "4321")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val driver = unlock(ComposeDriver(controller.get()), "4321").click("Complete Profile Setup").click("Add Medical Document")
        // This first return, from the picker, must skip locking. The next return locks, and
        // unlocking gives back the same Emergency Contacts screen.
        toBackgroundAndBack(controller) // back from the document picker
        driver.idle()
        assertTrue(driver.has("Emergency Contacts"))

        toBackgroundAndBack(controller)
        unlock(driver, "4321").waitFor("Emergency Contacts")
    }

    @Test
    fun emergencyScreenStaysOverTheLockScreenUnlockedUntilLeft() {
        SecurityStorage.setPin(app, "4321")
        // The notification extra opens the emergency screen directly even though a PIN is set.
        val fromNotification = Intent(app, MainActivity::class.java).putExtra("open_street_sentinel_emergency", true)
        val controller = Robolectric.buildActivity(MainActivity::class.java, fromNotification).setup()
        // `and` binds tighter than `!=`, so this tests the keep-screen-on bit of the window flags.
        fun screenKeptOn() = controller.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
        val driver = ComposeDriver(controller.get()).waitFor("Back To Home")
        assertTrue(screenKeptOn())

        toBackgroundAndBack(controller)
        // Leaving the emergency screen after a background return shows the lock and clears
        // keep-screen-on.
        driver.click("Back To Home").waitFor("Street Sentinel Locked")
        assertEquals(false, screenKeptOn())
    }
}
