package com.lorleren.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.lorleren.stubs.backend.StubBackend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start command (see README), not part of the test run: starts the backend stand-in, launches
 * SplashActivity in its host, follows it to the login activity, creates an (unpaid) account, and
 * walks the screens Home lets it open, saving a PNG of each under target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Tall enough that Home's whole list, disabled buttons included, shows in one picture.
@Config(qualifiers = "w360dp-h1600dp")
class AppStart {
    /**
     * Created when the class is instantiated, so the folder exists before the first save.
     */
    private val out = File("target/screens").apply { mkdirs() }

    private fun save(activity: Activity, name: String) {
        val view = activity.window.decorView
        // createBitmap throws on a zero width or height, which an unlaid-out decor view has, so
        // such a view saves as a 1x1 picture instead.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${File(out, "$name.png").absolutePath}")
    }

    @Test
    fun start() {
        println("backend stand-in at ${StubBackend.ensureStarted()}")
        // The splash is only created: its endless animation never lets the paused host clock idle.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).create().get()
        // Runs the main looper through 4.1 s of paused-clock time so the splash's delayed work can
        // run and its login intent can be queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100))
        val loginIntent = shadowOf(splash).nextStartedActivity

        val login = Robolectric.buildActivity(LoginActivity::class.java, loginIntent).setup()
        val loginDriver = ComposeDriver(login.get())
        save(login.get(), "01-login")
        loginDriver.click("Create a new account")
            .type("First name", "Ada").type("Last name", "Lovelace")
            .type("Email", "ada@example.com").type("Phone number", "0821234567")
            .type("Password", "secret12")
        save(login.get(), "02-create-account")
        loginDriver.click("Create Account")
        // Account creation waits on the backend, so this polls in real time, for up to 5 s, until
        // login finishes.
        val end = System.currentTimeMillis() + 5000
        while (!login.get().isFinishing && System.currentTimeMillis() < end) loginDriver.idle()
        val mainIntent = shadowOf(login.get()).nextStartedActivity
        // Login is torn down before Main is built, so only one activity is live at a time.
        login.pause().stop().destroy()

        val main = Robolectric.buildActivity(MainActivity::class.java, mainIntent).setup()
        val driver = ComposeDriver(main.get())
        driver.waitFor("Trusted Circle")
        settleBackgroundWork()
        save(main.get(), "03-home")
        // The account is unpaid: Home shows the subscription features disabled, and the walk takes
        // the screens it can open.
        listOf(
            "My Account", "Safety Settings", "Complete Profile Setup", "Enable Profile Lock",
            "Activate Subscription", "FAQ / How Street Sentinel Works", "Developer Test Mode"
        ).forEachIndexed { index, button ->
            driver.click(button)
            settleBackgroundWork()
            // Numbering follows 01 to 03: "My Account" at index 0 saves as "04-my-account", and
            // "FAQ / How Street Sentinel Works" at index 5 as "09-faq-how-street-sentinel-works".
            save(main.get(), "%02d-%s".format(index + 4, button.lowercase().replace(Regex("[^a-z]+"), "-").trim('-')))
            main.get().onBackPressedDispatcher.onBackPressed()
            // Waits for Home's text so the next click finds Home's button, not a leftover screen.
            driver.waitFor("Trusted Circle")
        }
        settleBackgroundWork()
        main.pause().stop().destroy()
    }
}
