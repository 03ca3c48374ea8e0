/*
 * Tests the community watch group flow against the backend, switching the signed-in account
 * between two users on one running screen. Ada creates a group and becomes its admin. Bob then
 * sends a join request with no location. Ada approves it, changes Bob's role and adds an alert
 * contact. Each step is checked both on screen and in StubBackend's stored lists.
 */
package com.lorleren.app

import com.lorleren.app.network.LoginRequest
import com.lorleren.app.network.RetrofitClient
import com.lorleren.app.security.LoginSessionStorage
import com.lorleren.stubs.backend.StubBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommunityWatchTest : BackendTest() {
    /** Stores a new session of an account already on the stand-in, as its own phone would. */
    private fun signIn(email: String) {
        // Logs in through the real Retrofit client with the shared test password; `token!!` fails
        // the test if no token comes back. Saving the session makes the app act as that account on
        // its next refresh.
        val auth = runBlocking { RetrofitClient.apiService.loginAccount(LoginRequest(email, "secret12")) }
        LoginSessionStorage.saveSession(app, auth.token!!, auth.account)
    }

    @Test
    fun newGroupAdminApprovesAJoinRequestWithoutLocationChangesTheRoleAndAddsAContact() {
        // Bob's id is kept to match his join request and member row later. Ada is stored last, so
        // the activity opens as her.
        val bobId = storeSession(app, "bob@example.com")
        storeSession(app, "ada@example.com", paid = true, completeProfile = true)
        val driver = openMainActivity().waitFor("Subscription Active").click("Farm / Community Watch").waitFor("Nearby Groups (0)")
        driver.type("Group name", "Oak Street Watch").type("Suburb", "Oakdale").click("Request New Group")
        driver.waitFor("You are its admin.").waitFor("You are an admin of this group.")
        assertEquals("Oakdale", StubBackend.groups.single().suburb)

        // Bob asks to join; no location is known (no permission), and the request still goes out.
        signIn("bob@example.com")
        driver.click("Refresh Groups").type("Join message", "Bob from no. 12").click("Ask to Join")
        driver.waitFor("Join request sent").waitFor("Your join request is waiting for approval.")
        // `single()` also fails if zero or more than one request was stored.
        val request = StubBackend.joinRequests.single()
        assertEquals(listOf(bobId, null, null, "Bob from no. 12"), listOf(request.customerAccountId, request.latitude, request.longitude, request.requestMessage))

        signIn("ada@example.com")
        // Back as Ada, the request is approved, and the member count of 2 is Ada plus Bob.
        driver.click("Refresh Groups").click("Manage Group").waitFor("Join Requests: Oak Street Watch (1)").click("Approve as Member")
        driver.waitFor("Join request approved.").waitFor("Members (2)")
        // Index 1 picks the second role field and Save Role button; the assert below needs that
        // row to be Bob's.
        driver.type("Role (member", "cpf", index = 1).click("Save Role", index = 1).waitFor("Member role updated.")
        assertEquals("cpf", StubBackend.members.single { it.customerAccountId == bobId }.memberRole)

        // The assertion expects the new contact to carry type "cpf", the same value as Bob's new
        // role.
        driver.type("Contact name", "Sgt Dlamini").type("Contact phone number", "021 555 0000").click("Add Contact")
        driver.waitFor("Alert contact added.")
        val contact = StubBackend.contacts.single()
        assertEquals(listOf("Sgt Dlamini", "021 555 0000", "cpf"), listOf(contact.name, contact.phoneNumber, contact.contactType))
    }
}
