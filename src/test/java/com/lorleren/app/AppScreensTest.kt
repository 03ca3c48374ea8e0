package com.lorleren.app

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.lorleren.app.alerts.LorleRenArmedService
import com.lorleren.app.network.RegisterRequest
import com.lorleren.app.network.RetrofitClient
import com.lorleren.app.profile.CustomerProfile
import com.lorleren.app.profile.EmergencyContact
import com.lorleren.app.profile.ProfileStorage
import com.lorleren.app.security.LoginSessionStorage
import com.lorleren.app.settings.ProtectionModeStatusStorage
import com.lorleren.app.settings.SafetySettingsStorage
import com.lorleren.stubs.backend.AppAlert
import com.lorleren.stubs.backend.StubBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Registers an account on the stand-in and stores its session; returns the account id. */
internal fun storeSession(app: Application, email: String, paid: Boolean = false, completeProfile: Boolean = false): Int {
    val auth = runBlocking { RetrofitClient.apiService.registerAccount(RegisterRequest(email, null, "secret12", "Ada", "Lovelace")) }
    LoginSessionStorage.saveSession(app, auth.token!!, auth.account)
    if (paid) StubBackend.markSubscriptionPaid(email)
    if (completeProfile) {
        ProfileStorage.saveProfile(
            app, CustomerProfile(
                firstName = "Ada", lastName = "Lovelace", phoneNumber = "0820000001", bloodType = "O+",
                emergencyContacts = listOf(EmergencyContact("Bob", "0820000002", "Brother"), EmergencyContact()),
                vehicleId = "SS-TEST-1", vehicleMake = "Toyota", vehicleModel = "Corolla", vehicleRegistration = "CA 123",
                consentAccepted = true
            )
        )
    }
    return auth.account!!.id
}

internal fun openMainActivity(intent: Intent? = null): ComposeDriver =
    ComposeDriver(Robolectric.buildActivity(MainActivity::class.java, intent).setup().get())

/** Waits up to 5 s for a condition met off the main thread (the stand-in, a background sync). */
internal fun ComposeDriver.waitUntil(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!condition()) {
        if (System.currentTimeMillis() > end) throw AssertionError("$what did not happen. Screen:\n${allText()}")
        idle(); Thread.sleep(20)
    }
}

/**
 * Lets App's background calls finish before a test ends: a Compose dispatch still queued on the main
 * looper when Robolectric resets it is lost, and Compose's static main dispatcher never runs again.
 */
internal fun settleBackgroundWork() = repeat(15) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    Thread.sleep(30)
}

/** Each test starts with an empty backend stand-in and lets App's background calls settle after it. */
abstract class BackendTest {
    protected val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun startBackend() {
        StubBackend.ensureStarted()
        StubBackend.reset()
    }

    @After
    fun settle() = settleBackgroundWork()
}

/** The phone's contacts for the picker: every query answers one row, Bob and his number. */
class PickedContactProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?) =
        MatrixCursor(arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER)).apply { addRow(arrayOf("Bob", "082 000 0003")) }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class AppScreensTest : BackendTest() {
    @Test
    fun safetySettingsSwitchIsSavedAndSynced() {
        val accountId = storeSession(app, "ada@example.com")
        val driver = openMainActivity().click("Safety Settings").waitFor("Master Alert Controls")
        // The switch is the first toggleable node after its title.
        val nodes = driver.nodes()
        val title = nodes.indexOfFirst { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == "Receive breakdown alerts" } == true }
        nodes.drop(title).first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
            .config[SemanticsActions.OnClick].action?.invoke()
        driver.waitUntil("preference sync") { StubBackend.alertPreferences[accountId]?.get("receiveBreakdownAlerts") == false }
        assertFalse(SafetySettingsStorage.load(app).receiveBreakdownAlerts)
    }

    @Test
    fun protectionModeArmsAndDisarmsTheArmedService() {
        storeSession(app, "ada@example.com", paid = true, completeProfile = true)
        val driver = openMainActivity().waitFor("Subscription Active").click("Choose Protection Mode").click("Arm Journey Mode")
        driver.waitFor("Currently armed: Journey")
        val started = shadowOf(app).nextStartedService
        assertEquals(LorleRenArmedService::class.java.name, started.component?.className)
        assertEquals("com.lorleren.app.action.START_ARMED_SERVICE", started.action)
        assertEquals("JOURNEY", started.getStringExtra("street_sentinel_protection_mode"))
        assertEquals("App", ProtectionModeStatusStorage.load(app).source)

        driver.click("Disarm Protection Mode").waitFor("Protection is not armed")
        assertEquals("com.lorleren.app.action.STOP_ARMED_SERVICE", shadowOf(app).nextStartedService.action)
        assertFalse(SafetySettingsStorage.loadProtectionArmed(app))
    }

    @Test
    fun activeAlertIsMarkedReadOnTheBackend() {
        val accountId = storeSession(app, "ada@example.com", paid = true)
        StubBackend.appAlerts += AppAlert(
            900, null, "SS-OTHER", null, accountId, null, "Ada", "trusted_circle", alertType = "BREAKDOWN",
            title = "Breakdown alert from Bob", message = "Bob raised a Breakdown emergency.", severity = "urgent",
            latitude = -33.9, longitude = 18.4, createdAt = "2024-01-01T00:00:00Z"
        )
        val driver = openMainActivity().click("Close").waitFor("Active Alerts (1)").click("Active Alerts").waitFor("Breakdown alert from Bob")
        driver.click("Mark as Read - Stop Repeat Tone")
        driver.waitUntil("alert read") { StubBackend.appAlerts.single().status == "read" }
    }

    @Test
    fun trustedCircleInviteReachesTheBackend() {
        storeSession(app, "ada@example.com", paid = true)
        val driver = openMainActivity().waitFor("Subscription Active").click("Trusted Circle").waitFor("Invite Trusted Contact")
        driver.type("Name", "Bob").type("Email address", "bob@example.com").click("Invite Contact")
        driver.waitFor("Invite sent")
        assertEquals("bob@example.com", StubBackend.trustedLinks.single().trustedEmail)

        // Bob picked from the contacts (his email still in its field) and invited as picked: the
        // invite's outcome shows, not the picker's notice.
        Robolectric.setupContentProvider(PickedContactProvider::class.java, ContactsContract.AUTHORITY)
        val picker = shadowOf(driver.click("Add From Phone Contacts").activity).nextStartedActivityForResult.intent
        shadowOf(driver.activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "1")))
        driver.waitFor("Contact selected").click("Invite Contact", 1).waitFor("already in your trusted circle")
    }

    @Test
    fun developerScreenRaisesAndEndsTheBasicEmergency() {
        storeSession(app, "ada@example.com", paid = true, completeProfile = true)
        val driver = openMainActivity().waitFor("Subscription Active").click("Developer Test Mode").waitFor("Monitoring: OFF")
        driver.click("Activate Emergency")
        driver.waitUntil("emergency on") { StubBackend.emergencies["SS-TEST-1"]?.emergencyActive == true }
        driver.click("Deactivate Emergency").waitFor("Profile Ready")
        assertFalse(StubBackend.emergencies["SS-TEST-1"]!!.emergencyActive)
    }

    @Test
    fun faqOpensAndBackReturnsHome() {
        storeSession(app, "ada@example.com")
        openMainActivity().click("FAQ / How Street Sentinel Works").waitFor("Help / FAQ").click("Back to App").waitFor("Profile Incomplete")
    }
}
