/*
 * Tests profile setup, syncing and the QR sticker print. The driver fills the required fields,
 * attaches a picked document and saves the profile. The test then waits for the profile, partner
 * link and document to reach StubBackend, and checks that a backend profile is copied back into
 * local storage. Two Robolectric shadows replace printing. RecordingPrintManager keeps the app's
 * PrintDocumentAdapter, and RecordingPdfDocument records what each page draws. The test calls the
 * adapter's layout and write steps itself and compares the recorded drawing list with the written
 * file.
 */
package com.lorleren.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import com.google.gson.JsonObject
import com.lorleren.app.profile.ProfileStorage
import com.lorleren.stubs.backend.StoredProfile
import com.lorleren.stubs.backend.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.io.OutputStream

/** Keeps the adapter of the print job instead of opening the system print dialog. */
@Implements(PrintManager::class)
class RecordingPrintManager {
    /**
     * Called in place of the system print. It keeps the adapter for the test and returns null
     * instead of a PrintJob.
     */
    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        adapter = documentAdapter
        return null
    }

    /**
     * Static, so the test can read the adapter after the app prints; each print overwrites it.
     */
    companion object { var adapter: PrintDocumentAdapter? = null }
}

/** PdfDocument has no native side under Robolectric: pages draw on a canvas that notes what is drawn, and writeTo writes the notes. */
@Implements(PdfDocument::class)
class RecordingPdfDocument {
    /**
     * Ordered record of drawn text, "bitmap" markers and finished page sizes.
     */
    private val drawn = mutableListOf<String>()

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        // Only these two overloads are recorded; other Canvas calls draw on the backing bitmap
        // unnoted.
        val canvas = object : Canvas(Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { drawn += text }
            override fun drawBitmap(bitmap: Bitmap, left: Float, top: Float, paint: Paint?) { drawn += "bitmap" }
        }
        // Page's constructor is not public, so reflection builds a Page around the recording
        // canvas.
        return PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }.newInstance(canvas, info)
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) { drawn += "page ${page.info.pageWidth}x${page.info.pageHeight}" }

    @Implementation
    fun writeTo(out: OutputStream) = out.write(drawn.joinToString(",").toByteArray())

    @Implementation
    fun close() {}
}

@RunWith(RobolectricTestRunner::class)
class ProfileSetupTest : BackendTest() {
    /**
     * Opens setup, fills each required field and ticks sharing consent. Blood type is a parameter
     * so a test can leave it blank.
     */
    private fun fillRequired(driver: ComposeDriver, bloodType: String) {
        driver.click("Complete Profile Setup").waitFor("Emergency Contacts")
        listOf("First name" to "Ada", "Last name" to "Lovelace", "Mobile number" to "0820000001", "Blood type" to bloodType,
            "Contact 1 name" to "Bob", "Contact 1 phone" to "0820000002", "Vehicle make" to "Toyota",
            "Vehicle model" to "Corolla", "Registration number" to "CA 123").forEach { (label, value) -> driver.type(label, value) }
        driver.click("I consent to Street Sentinel sharing")
    }

    @Test
    fun completeProfileIsStoredAndSyncedWithPartnerCodeAndDocument() {
        storeSession(app, "ada@example.com")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val driver = ComposeDriver(activity).waitFor("Profile Incomplete")
        fillRequired(driver, "O+")
        // The code is typed padded and lowercase; the backend later holds it trimmed and
        // uppercased as "MX12".
        driver.type("Medical aid partner code", " mx12 ").click("I consent to linking my profile to my medical aid")

        val file = File(app.cacheDir, "card.pdf").apply { writeText("%PDF-1.4 insurance card") }
        driver.type("Document label", "Insurance card").click("Add Insurance Document")
        // The add button must launch ACTION_OPEN_DOCUMENT for a result; the file's URI is fed back
        // as the picked document.
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        driver.waitFor("Insurance card (insurance)").click("Save Profile").waitFor("Profile Ready")

        val saved = ProfileStorage.loadProfile(app)
        // Generated id: "SS-" then eight characters from A to Z and 2 to 9.
        assertTrue(saved.vehicleId.matches(Regex("SS-[A-Z2-9]{8}")))
        // Syncing finishes in the background, so this polls until the document arrives. Its name
        // starts with the type, then the label with spaces as underscores.
        driver.waitUntil("profile, partner link and document synced") {
            StubBackend.documents.any { it.vehicleId == saved.vehicleId && it.originalName.startsWith("insurance_Insurance_card") }
        }
        // `getValue` throws if the profile was never synced.
        val stored = StubBackend.profiles.getValue(saved.vehicleId)
        assertEquals(listOf("Ada", "MX12"), listOf(stored.text("firstName"), stored.medicalAidLink?.get("partnerCode")?.asString))
        driver.waitFor("Linked to")
    }

    @Test
    fun homeStoresTheBackendProfileWithEachPartnerConsentFromItsOwnKey() {
        // Only the insurance consent key is set; loading must give insurance true and medical aid
        // false, not one shared value.
        val accountId = storeSession(app, "ada@example.com")
        StubBackend.profiles["SS-TEST-2"] = StoredProfile("SS-TEST-2", accountId, JsonObject().apply {
            addProperty("firstName", "Ada")
            addProperty("insuranceLinkConsent", true)
        })
        openMainActivity().waitUntil("the backend profile stored") { ProfileStorage.loadProfile(app).vehicleId == "SS-TEST-2" }
        val stored = ProfileStorage.loadProfile(app)
        assertEquals(listOf("Ada", false, true), listOf(stored.firstName, stored.medicalAidLinkConsent, stored.insuranceLinkConsent))
    }

    @Test
    fun blankBloodTypeKeepsTheProfileIncomplete() {
        storeSession(app, "ada@example.com")
        val driver = openMainActivity().waitFor("Profile Incomplete")
        // With a blank blood type the profile saves but still counts as incomplete.
        fillRequired(driver, "")
        driver.click("Save Profile").waitFor("Profile saved")
        assertTrue(driver.has("Profile Incomplete"))
        assertEquals("Ada", ProfileStorage.loadProfile(app).firstName)
    }

    @Test
    @Config(shadows = [RecordingPrintManager::class, RecordingPdfDocument::class])
    fun qrScreenPrintsTheStickerPage() {
        storeSession(app, "ada@example.com", completeProfile = true)
        openMainActivity().waitFor("Profile Ready").click("Vehicle QR Code / Print Sticker")
            .waitFor("Vehicle ID: SS-TEST-1").click("Print Sticker")
        val adapter = RecordingPrintManager.adapter!!
        var info: PrintDocumentInfo? = null
        // Layout is called with null attributes, cancellation signal and extras; the callback
        // captures the document info.
        adapter.onLayout(null, null, null, object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(i: PrintDocumentInfo, changed: Boolean) { info = i }
        }, null)
        assertEquals("street_sentinel_qr_sticker_SS-TEST-1.pdf" to 1, info!!.name to info!!.pageCount)

        val pdf = File(app.cacheDir, "sticker.pdf")
        var written: List<PageRange>? = null
        // The adapter closes the descriptor through its output stream.
        val out = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_READ_WRITE)
        adapter.onWrite(arrayOf(PageRange.ALL_PAGES), out, null, object : PrintDocumentAdapter.WriteResultCallback() {
            override fun onWriteFinished(pages: Array<out PageRange>) { written = pages.toList() }
        })
        assertEquals(listOf(PageRange.ALL_PAGES), written)
        // Expected order: title text, QR bitmap, two more texts, then one 141x141 page.
        assertEquals("STREET SENTINEL,bitmap,SCAN IN EMERGENCY,Vehicle ID: SS-TEST-1,page 141x141", pdf.readText())
    }
}
