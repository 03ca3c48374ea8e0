// Stand-in for the app's backend, which can't be had here: own code, written from the app's calls and
// models. An in-memory HTTP server on a loopback port that answers only the endpoints the app calls.
package com.lorleren.stubs.backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object StubBackend {
    const val URL_PROPERTY = "lorleren.backend.url"

    private var server: HttpServer? = null
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val random = SecureRandom()
    private var nextId = 1

    val plans = listOf(
        Plan(1, "MONTHLY", "Monthly Protection", 9900, "ZAR", "monthly", 1),
        Plan(2, "ANNUAL", "Annual Protection", 99000, "ZAR", "annual", 12)
    )
    val accounts = mutableListOf<Account>()
    /** Bearer token to account id. */
    val sessions = mutableMapOf<String, Int>()
    val deviceTokens = mutableListOf<DeviceToken>()
    /** Account id to the flags the app last sent. */
    val alertPreferences = mutableMapOf<Int, Map<String, Boolean>>()
    /** Vehicle id to profile. */
    val profiles = mutableMapOf<String, StoredProfile>()
    val documents = mutableListOf<StoredDocument>()
    /** Vehicle id to its emergency state. */
    val emergencies = mutableMapOf<String, VehicleEmergency>()
    val events = mutableListOf<EmergencyRecord>()
    val appAlerts = mutableListOf<AppAlert>()
    val trustedLinks = mutableListOf<TrustedLink>()
    val groups = mutableListOf<WatchGroup>()
    val members = mutableListOf<WatchMember>()
    val joinRequests = mutableListOf<JoinRequest>()
    val contacts = mutableListOf<AlertContact>()

    /** Starts the server once (per loaded copy of this object) and points the app at it. */
    @Synchronized
    fun ensureStarted(): String {
        val running = server ?: HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
            createContext("/") { handle(it) }
            executor = Executors.newCachedThreadPool { task -> Thread(task, "stub-backend").apply { isDaemon = true } }
            start()
        }.also { server = it }
        val url = "http://127.0.0.1:${running.address.port}"
        if (System.getProperty(URL_PROPERTY) != url) System.setProperty(URL_PROPERTY, url)
        return url
    }

    @Synchronized
    fun reset() {
        listOf(accounts, deviceTokens, documents, events, appAlerts, trustedLinks, groups, members, joinRequests, contacts).forEach { it.clear() }
        listOf(sessions, alertPreferences, profiles, emergencies).forEach { it.clear() }
    }

    /** Test hook: the only way an account becomes paid. */
    @Synchronized
    fun markSubscriptionPaid(email: String) {
        val account = accountByEmail(email) ?: error("No stand-in account for $email")
        account.paidSince = now()
        account.paidUntil = Instant.now().plus(30, ChronoUnit.DAYS).toString()
    }

    /** Test hook: the reset code last written to the log for this account. */
    @Synchronized
    fun lastResetCode(email: String): String? = accountByEmail(email)?.resetCode

    @Synchronized
    fun accountByEmail(email: String): Account? = accounts.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    // ---- plumbing ----

    private class Refused(val status: Int, message: String) : Exception(message)

    private fun refuse(status: Int, message: String): Nothing = throw Refused(status, message)

    private class Call(val headers: Headers, val query: Map<String, String>, val body: ByteArray) {
        val json: JsonObject by lazy {
            runCatching { JsonParser.parseString(String(body, Charsets.UTF_8)).asJsonObject }.getOrNull() ?: JsonObject()
        }

        fun str(vararg keys: String): String? = keys.firstNotNullOfOrNull { key ->
            json.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.trim()?.takeIf { it.isNotEmpty() }
        }

        fun dbl(vararg keys: String): Double? = keys.firstNotNullOfOrNull { key ->
            json.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.toDoubleOrNull()
        }

        fun bool(key: String): Boolean = json.get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean == true
    }

    private class Route(val method: String, pattern: String, val handler: (Call, List<String>) -> Any) {
        private val parts = pattern.split('/')

        /** The "*" segments of the path, or null when the path doesn't match. */
        fun match(method: String, segments: List<String>): List<String>? {
            if (method != this.method || segments.size != parts.size) return null
            val params = mutableListOf<String>()
            for ((part, segment) in parts.zip(segments)) {
                if (part == "*") params += segment else if (part != segment) return null
            }
            return params
        }
    }

    private fun handle(exchange: HttpExchange) {
        val (status, reply) = try {
            val uri = exchange.requestURI
            val segments = uri.rawPath.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
            val query = uri.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val call = Call(exchange.requestHeaders, query, exchange.requestBody.readBytes())
            val (route, params) = routes.firstNotNullOfOrNull { route -> route.match(exchange.requestMethod, segments)?.let { route to it } }
                ?: refuse(404, "No such endpoint.")
            200 to synchronized(this) { route.handler(call, params) }
        } catch (refused: Refused) {
            refused.status to mapOf("success" to false, "message" to refused.message)
        } catch (error: Exception) {
            500 to mapOf("success" to false, "message" to "Server error: ${error.message}")
        }
        val bytes = gson.toJson(reply).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun now(): String = Instant.now().toString()

    private fun ok(message: String, vararg extra: Pair<String, Any?>): Map<String, Any?> =
        mapOf<String, Any?>("success" to true, "message" to message) + extra

    private fun Call.account(): Account {
        val token = headers.getFirst("Authorization")?.trim()?.removePrefix("Bearer")?.trim()
        val id = token?.let { sessions[it] }
        return accounts.firstOrNull { it.id == id } ?: refuse(401, "Your session has expired. Please sign in again.")
    }

    private fun samePhone(a: String?, b: String?): Boolean {
        val left = a.orEmpty().filter(Char::isDigit)
        return left.isNotEmpty() && left == b.orEmpty().filter(Char::isDigit)
    }

    private fun findAccount(emailOrPhone: String?): Account? {
        val value = emailOrPhone?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return accounts.firstOrNull { it.email.equals(value, ignoreCase = true) || ('@' !in value && samePhone(it.phoneNumber, value)) }
    }

    private fun accountJson(a: Account) = mapOf(
        "id" to a.id, "email" to a.email, "phoneNumber" to a.phoneNumber,
        "firstName" to a.firstName, "lastName" to a.lastName, "createdAt" to a.createdAt
    )

    private val routes = listOf(
        Route("POST", "api/auth/register") { c, _ -> register(c) },
        Route("POST", "api/auth/login") { c, _ -> login(c) },
        Route("POST", "api/auth/password-reset/request") { c, _ -> requestReset(c) },
        Route("POST", "api/auth/password-reset/confirm") { c, _ -> confirmReset(c) },
        Route("GET", "api/subscription/status") { c, _ -> subscriptionStatus(c.account()) },
        Route("POST", "api/device-tokens/register") { c, _ -> registerDeviceToken(c) },
        Route("POST", "api/alert-preferences") { c, _ -> saveAlertPreferences(c) },
        Route("GET", "api/app-alerts/active") { c, _ -> activeAlerts(c) },
        Route("POST", "api/app-alerts/*/read") { c, p -> markAlert(c, p[0], "read") },
        Route("POST", "api/app-alerts/*/status") { c, p -> markAlert(c, p[0], c.str("status")?.lowercase()) },
        Route("GET", "api/community-watch/groups/nearby") { c, _ -> nearbyGroups(c) },
        Route("POST", "api/community-watch/groups/request-new") { c, _ -> requestNewGroup(c) },
        Route("POST", "api/community-watch/groups/*/request-join") { c, p -> requestJoin(c, p[0]) },
        Route("GET", "api/community-watch/groups/*/members") { c, p -> groupMembers(c, p[0]) },
        Route("GET", "api/community-watch/groups/*/join-requests") { c, p -> groupJoinRequests(c, p[0]) },
        Route("POST", "api/community-watch/groups/*/join-requests/*/approve") { c, p -> decideJoin(c, p[0], p[1], true) },
        Route("POST", "api/community-watch/groups/*/join-requests/*/reject") { c, p -> decideJoin(c, p[0], p[1], false) },
        Route("POST", "api/community-watch/groups/*/members/*/role") { c, p -> changeRole(c, p[0], p[1]) },
        Route("POST", "api/community/groups/*/contacts") { c, p -> addContact(c, p[0]) },
        Route("GET", "api/trusted-circle/mine") { c, _ -> trustedCircle(c) },
        Route("POST", "api/trusted-circle/invite") { c, _ -> invite(c) },
        Route("POST", "api/trusted-circle/*/approve") { c, p -> approveLink(c, p[0]) },
        Route("POST", "api/trusted-circle/*/remove") { c, p -> removeLink(c, p[0]) },
        Route("POST", "api/emergency/*/event") { c, p -> raiseEvent(c, p[0]) },
        Route("POST", "api/emergency/*/events/*/location-ping") { c, p -> locationPing(c, p[0], p[1]) },
        Route("POST", "api/emergency/*/activate") { c, p -> activate(p[0], c.str("activatedBy") ?: "app") },
        Route("GET", "api/emergency/*/status") { _, p -> mapOf("success" to true, "vehicleId" to p[0], "emergencyState" to (emergencies[p[0]] ?: VehicleEmergency())) },
        Route("POST", "api/emergency/*/deactivate") { _, p -> deactivate(p[0]) },
        Route("POST", "api/profile/*") { c, p -> saveProfile(c, p[0]) },
        Route("POST", "api/profile/*/medical-aid-link") { c, p -> linkPartner(c, p[0], medical = true) },
        Route("POST", "api/profile/*/insurance-link") { c, p -> linkPartner(c, p[0], medical = false) },
        Route("GET", "api/profile/*/documents") { c, p -> listDocuments(c, p[0]) },
        Route("POST", "api/profile/*/documents") { c, p -> uploadDocument(c, p[0]) },
        Route("GET", "api/account/profiles") { c, _ -> accountProfiles(c) }
    )

    // ---- accounts, subscription, device tokens, alert preferences ----

    private fun register(c: Call): Any {
        val email = c.str("email")?.lowercase()
        val phone = c.str("phoneNumber", "phone_number")
        val password = c.str("password") ?: refuse(400, "A password is required.")
        if (email == null && phone == null) refuse(400, "An email address or phone number is required.")
        if (findAccount(email) != null || findAccount(phone) != null) refuse(409, "An account with this email or phone number already exists.")
        val account = Account(nextId++, email, phone, c.str("firstName", "first_name"), c.str("lastName", "last_name"), password, now())
        accounts += account
        return signIn(account, "Account created.")
    }

    private fun login(c: Call): Any {
        val account = findAccount(c.str("emailOrPhone"))
        if (account == null || account.password != c.str("password")) refuse(401, "Incorrect email/phone or password.")
        return signIn(account, "Signed in.")
    }

    private fun signIn(account: Account, message: String): Any {
        val token = UUID.randomUUID().toString().replace("-", "")
        sessions[token] = account.id
        return ok(message, "token" to token, "account" to accountJson(account))
    }

    private fun requestReset(c: Call): Any {
        val account = findAccount(c.str("emailOrPhone")) ?: refuse(404, "No account was found for that email or phone number.")
        account.resetCode = "%06d".format(random.nextInt(1_000_000))
        account.resetCodeUsed = false
        // Where a real backend would send it by email or SMS.
        println("LorleRen backend stand-in: password reset code for ${account.email ?: account.phoneNumber}: ${account.resetCode}")
        return ok("A reset code has been sent.")
    }

    private fun confirmReset(c: Call): Any {
        val account = findAccount(c.str("emailOrPhone"))
        if (account == null || account.resetCodeUsed || account.resetCode == null || account.resetCode != c.str("code")) {
            refuse(400, "The reset code is not valid.")
        }
        account.password = c.str("newPassword") ?: refuse(400, "A new password is required.")
        account.resetCodeUsed = true
        sessions.values.removeAll { it == account.id }
        return ok("Password changed. Sign in with your new password.")
    }

    private fun subscriptionStatus(a: Account): Any {
        val paidUntil = a.paidUntil
        if (paidUntil == null || Instant.parse(paidUntil).isBefore(Instant.now())) {
            return mapOf("success" to true, "isActive" to false, "status" to "inactive",
                "message" to "No active subscription. Choose a plan to activate protection.", "plans" to plans)
        }
        val subscription = mapOf(
            "id" to a.id, "customerAccountId" to a.id, "status" to "active", "startsAt" to a.paidSince,
            "currentPeriodStart" to a.paidSince, "currentPeriodEnd" to paidUntil, "provider" to "manual", "plan" to plans[0]
        )
        return mapOf("success" to true, "isActive" to true, "status" to "active", "message" to "Subscription active.",
            "subscription" to subscription, "plans" to plans)
    }

    private fun registerDeviceToken(c: Call): Any {
        val account = c.account()
        val token = c.str("fcmToken") ?: refuse(400, "A device token is required.")
        deviceTokens.removeAll { it.fcmToken == token }
        deviceTokens += DeviceToken(account.id, token, c.str("platform"), c.str("appType"), c.str("deviceLabel"))
        return ok("Device token registered.")
    }

    private fun saveAlertPreferences(c: Call): Any {
        val account = c.account()
        alertPreferences[account.id] = c.json.entrySet()
            .filter { it.value.isJsonPrimitive && it.value.asJsonPrimitive.isBoolean }
            .associate { it.key to it.value.asBoolean }
        return ok("Alert preferences saved.")
    }

    // ---- app alerts ----

    private val closedAlertStatuses = setOf("dismissed", "cancelled")

    private fun activeAlerts(c: Call): Any {
        val account = c.account()
        val alerts = appAlerts.filter { it.recipientAccountId == account.id && it.status !in closedAlertStatuses }.sortedByDescending { it.id }
        return mapOf("success" to true, "alerts" to alerts)
    }

    private fun markAlert(c: Call, alertId: String, status: String?): Any {
        val account = c.account()
        val alert = appAlerts.firstOrNull { it.id == alertId.toIntOrNull() && it.recipientAccountId == account.id }
            ?: refuse(404, "Alert not found.")
        val time = now()
        when (status) {
            "read" -> alert.readAt = alert.readAt ?: time
            "dismissed" -> alert.dismissedAt = time
            else -> refuse(400, "Unknown alert status.")
        }
        alert.status = status
        return ok("Alert ${status}.", "alert" to alert)
    }

    // ---- community watch ----

    private val memberRoles = setOf("member", "admin", "cpf", "responder", "security")

    private fun group(id: String): WatchGroup = groups.firstOrNull { it.id == id.toIntOrNull() } ?: refuse(404, "Community group not found.")

    private fun memberOf(groupId: Int, accountId: Int): WatchMember? =
        members.firstOrNull { it.communityGroupId == groupId && it.customerAccountId == accountId && it.memberStatus == "approved" }

    private fun adminOf(c: Call, groupId: String): Pair<Account, WatchGroup> {
        val account = c.account()
        val group = group(groupId)
        if (memberOf(group.id, account.id)?.memberRole != "admin") refuse(403, "Only the group's admins can do that.")
        return account to group
    }

    private fun distanceMeters(latitude: Double?, longitude: Double?, group: WatchGroup): Double? {
        if (latitude == null || longitude == null || group.latitude == null || group.longitude == null) return null
        val dLat = Math.toRadians(group.latitude - latitude)
        val dLng = Math.toRadians(group.longitude - longitude)
        val h = sin(dLat / 2).pow(2) + cos(Math.toRadians(latitude)) * cos(Math.toRadians(group.latitude)) * sin(dLng / 2).pow(2)
        return 2 * 6_371_000.0 * asin(sqrt(h))
    }

    private fun groupJson(g: WatchGroup, viewer: Account, distance: Double? = null): Map<String, Any?> {
        val member = memberOf(g.id, viewer.id)
        val request = joinRequests.lastOrNull { it.communityGroupId == g.id && it.customerAccountId == viewer.id }
        return mapOf(
            "id" to g.id, "name" to g.name, "groupType" to g.groupType, "description" to g.description,
            "province" to g.province, "city" to g.city, "suburb" to g.suburb, "serviceArea" to g.serviceArea,
            "latitude" to g.latitude, "longitude" to g.longitude, "radiusMeters" to g.radiusMeters,
            "contactPerson" to g.contactPerson, "contactPhone" to g.contactPhone, "contactEmail" to g.contactEmail,
            "joinCode" to g.joinCode, "status" to g.status, "active" to (g.status == "active"), "verified" to false,
            "distanceMeters" to distance, "joinRequestStatus" to request?.status,
            "memberRole" to member?.memberRole, "memberStatus" to member?.memberStatus,
            "canManageMembers" to (member?.memberRole == "admin"),
            "memberCount" to members.count { it.communityGroupId == g.id && it.memberStatus == "approved" },
            "createdAt" to g.createdAt
        )
    }

    private fun memberJson(m: WatchMember): Map<String, Any?> {
        val account = accounts.firstOrNull { it.id == m.customerAccountId }
        return mapOf(
            "id" to m.id, "communityGroupId" to m.communityGroupId, "customerAccountId" to m.customerAccountId,
            "vehicleId" to m.vehicleId, "memberRole" to m.memberRole, "memberStatus" to m.memberStatus,
            "displayName" to account?.displayName, "phoneNumber" to account?.phoneNumber, "email" to account?.email,
            "receiveAlerts" to m.receiveAlerts, "shareLocationOnAlert" to m.shareLocationOnAlert
        )
    }

    private fun nearbyGroups(c: Call): Any {
        val account = c.account()
        val latitude = c.query["latitude"]?.toDoubleOrNull()
        val longitude = c.query["longitude"]?.toDoubleOrNull()
        val radius = c.query["radiusMeters"]?.toIntOrNull() ?: 25000
        // With no location every active group is listed.
        val near = groups.filter { it.status == "active" }
            .map { it to distanceMeters(latitude, longitude, it) }
            .filter { (_, distance) -> latitude == null || longitude == null || (distance != null && distance <= radius) }
            .sortedBy { it.second ?: 0.0 }
        return mapOf("success" to true, "groups" to near.map { (group, distance) -> groupJson(group, account, distance) })
    }

    private fun requestNewGroup(c: Call): Any {
        val account = c.account()
        val name = c.str("name") ?: refuse(400, "A group name is required.")
        val id = nextId++
        val group = WatchGroup(
            id, name, c.str("groupType", "group_type") ?: "neighbourhood", c.str("description"), c.str("province"),
            c.str("city"), c.str("suburb"), c.str("serviceArea", "service_area"), c.dbl("latitude"), c.dbl("longitude"),
            5000, account.displayName, account.phoneNumber, account.email, "CW%04d".format(id),
            createdByAccountId = account.id, createdAt = now()
        )
        groups += group
        // Whoever asks for a new group becomes its first admin.
        val member = WatchMember(nextId++, group.id, account.id, c.str("vehicleId", "vehicle_id"), "admin")
        members += member
        return ok("Community group \"$name\" created. You are its admin.", "group" to groupJson(group, account), "member" to memberJson(member))
    }

    private fun requestJoin(c: Call, groupId: String): Any {
        val account = c.account()
        val group = group(groupId)
        if (memberOf(group.id, account.id) != null) refuse(409, "You are already a member of this group.")
        if (joinRequests.any { it.communityGroupId == group.id && it.customerAccountId == account.id && it.status == "pending" }) {
            refuse(409, "Your join request is already waiting for approval.")
        }
        val request = JoinRequest(
            nextId++, group.id, account.id, c.str("vehicleId", "vehicle_id"), c.str("message", "requestMessage"),
            c.dbl("latitude"), c.dbl("longitude"), createdAt = now(), updatedAt = now()
        )
        joinRequests += request
        return ok("Join request sent to the group's admins.", "request" to request, "group" to groupJson(group, account))
    }

    private fun groupMembers(c: Call, groupId: String): Any {
        val account = c.account()
        val group = group(groupId)
        if (memberOf(group.id, account.id) == null) refuse(403, "Only members can see this group's members.")
        return mapOf("success" to true, "members" to members.filter { it.communityGroupId == group.id && it.memberStatus == "approved" }.map(::memberJson))
    }

    private fun groupJoinRequests(c: Call, groupId: String): Any {
        val (_, group) = adminOf(c, groupId)
        return mapOf("success" to true, "requests" to joinRequests.filter { it.communityGroupId == group.id && it.status == "pending" })
    }

    private fun decideJoin(c: Call, groupId: String, requestId: String, approve: Boolean): Any {
        val (admin, group) = adminOf(c, groupId)
        val request = joinRequests.firstOrNull { it.id == requestId.toIntOrNull() && it.communityGroupId == group.id }
            ?: refuse(404, "Join request not found in this group.")
        if (request.status != "pending") refuse(409, "This join request was already ${request.status}.")
        request.status = if (approve) "approved" else "rejected"
        request.updatedAt = now()
        if (!approve) return ok("Join request rejected.", "request" to request, "group" to groupJson(group, admin))
        val role = if (c.bool("makeAdmin") || c.bool("make_admin")) "admin" else "member"
        val member = memberOf(group.id, request.customerAccountId)?.apply { memberRole = role }
            ?: WatchMember(nextId++, group.id, request.customerAccountId, request.vehicleId, role).also { members += it }
        return ok("Join request approved.", "request" to request, "member" to memberJson(member), "group" to groupJson(group, admin))
    }

    private fun changeRole(c: Call, groupId: String, memberId: String): Any {
        val (admin, group) = adminOf(c, groupId)
        val member = members.firstOrNull { it.id == memberId.toIntOrNull() && it.communityGroupId == group.id }
            ?: refuse(404, "Member not found in this group.")
        val role = c.str("memberRole", "member_role")?.lowercase()?.takeIf { it in memberRoles } ?: refuse(400, "Unknown member role.")
        member.memberRole = role
        return ok("Member role updated.", "member" to memberJson(member), "group" to groupJson(group, admin))
    }

    private fun addContact(c: Call, groupId: String): Any {
        val (_, group) = adminOf(c, groupId)
        val name = c.str("name") ?: refuse(400, "A contact name is required.")
        val phone = c.str("phoneNumber", "phone_number") ?: refuse(400, "A contact phone number is required.")
        val contact = AlertContact(nextId++, group.id, name, phone, c.str("contactType", "contact_type")?.lowercase() ?: "cpf")
        contacts += contact
        return ok("Alert contact added.", "contact" to contact)
    }

    // ---- trusted circle ----

    private fun invitedAccount(link: TrustedLink): Account? =
        accounts.firstOrNull { it.id == link.trustedAccountId }
            ?: accounts.firstOrNull { (link.trustedEmail != null && it.email.equals(link.trustedEmail, ignoreCase = true)) || samePhone(it.phoneNumber, link.trustedPhone) }

    private fun linkJson(link: TrustedLink, viewer: Account): Map<String, Any?> {
        val owner = accounts.firstOrNull { it.id == link.ownerAccountId }
        val outgoing = link.ownerAccountId == viewer.id
        return mapOf(
            "id" to link.id, "ownerAccountId" to link.ownerAccountId, "ownerDisplayName" to owner?.displayName,
            "ownerPhone" to owner?.phoneNumber, "ownerEmail" to owner?.email, "trustedAccountId" to invitedAccount(link)?.id,
            "displayName" to link.displayName, "trustedPhone" to link.trustedPhone, "trustedEmail" to link.trustedEmail,
            "role" to link.role, "status" to link.status, "receiveAlerts" to link.receiveAlerts,
            "relationshipDirection" to if (outgoing) "outgoing" else "incoming",
            "canApprove" to (!outgoing && link.status == "pending"), "canRemove" to true,
            "isOwner" to outgoing, "isIncoming" to !outgoing, "isOutgoing" to outgoing,
            "createdAt" to link.createdAt, "updatedAt" to link.updatedAt
        )
    }

    private fun trustedCircle(c: Call): Any {
        val account = c.account()
        val mine = trustedLinks.filter { it.ownerAccountId == account.id || invitedAccount(it)?.id == account.id }
        return mapOf("success" to true, "members" to mine.map { linkJson(it, account) })
    }

    private fun invite(c: Call): Any {
        val account = c.account()
        val phone = c.str("trustedPhone", "phone")
        val email = c.str("trustedEmail", "email")?.lowercase()
        if (phone == null && email == null) refuse(400, "A phone number or email is required.")
        if ((email != null && email.equals(account.email, ignoreCase = true)) || samePhone(account.phoneNumber, phone)) {
            refuse(400, "You cannot add yourself to your trusted circle.")
        }
        if (trustedLinks.any { it.ownerAccountId == account.id && ((email != null && it.trustedEmail == email) || samePhone(it.trustedPhone, phone)) }) {
            refuse(409, "This person is already in your trusted circle.")
        }
        val link = TrustedLink(
            nextId++, account.id, null, c.str("displayName") ?: email ?: phone.orEmpty(), phone, email,
            c.str("role")?.lowercase() ?: "family", createdAt = now(), updatedAt = now()
        )
        link.trustedAccountId = invitedAccount(link)?.id
        trustedLinks += link
        return ok("Invite sent. They must approve it in their app.", "member" to linkJson(link, account))
    }

    private fun approveLink(c: Call, linkId: String): Any {
        val account = c.account()
        val link = trustedLinks.firstOrNull { it.id == linkId.toIntOrNull() } ?: refuse(404, "Trusted circle request not found.")
        if (invitedAccount(link)?.id != account.id) refuse(403, "Only the invited person can approve this request.")
        link.trustedAccountId = account.id
        link.status = "approved"
        link.updatedAt = now()
        return ok("Trusted circle request approved.", "member" to linkJson(link, account))
    }

    private fun removeLink(c: Call, linkId: String): Any {
        val account = c.account()
        val link = trustedLinks.firstOrNull { it.id == linkId.toIntOrNull() && (it.ownerAccountId == account.id || invitedAccount(it)?.id == account.id) }
            ?: refuse(404, "Trusted circle member not found.")
        trustedLinks.remove(link)
        return ok("Removed from the trusted circle.")
    }

    // ---- emergencies ----

    private fun readableType(type: String) = type.lowercase().split('_').joinToString(" ") { it.replaceFirstChar(Char::uppercase) }

    private fun raiseEvent(c: Call, vehicleId: String): Any {
        val type = c.str("eventType", "event_type")?.uppercase() ?: refuse(400, "An event type is required.")
        val event = EmergencyRecord(
            nextId++, vehicleId, type, "active", c.dbl("latitude"), c.dbl("longitude"), c.dbl("accuracyMeters", "accuracy"),
            c.dbl("speedMps", "speed"), c.dbl("bearingDegrees", "heading"), c.str("source"), c.str("notes"), now()
        )
        events += event
        val state = emergencies.getOrPut(vehicleId) { VehicleEmergency() }.apply {
            emergencyActive = true
            activatedAt = event.createdAt
            activatedBy = event.source ?: type
        }
        val alerted = createAlerts(event)
        return ok("$type emergency raised. $alerted alert(s) sent.", "vehicleId" to vehicleId, "event" to event,
            "emergencyState" to state, "alertsCreated" to alerted)
    }

    /** App alerts for the vehicle owner's approved trusted circle and the members of the owner's watch groups. */
    private fun createAlerts(event: EmergencyRecord): Int {
        val profile = profiles[event.vehicleId] ?: return 0
        val owner = accounts.firstOrNull { it.id == profile.ownerAccountId } ?: return 0
        val recipients = linkedMapOf<Int, Pair<String, WatchGroup?>>()
        trustedLinks.filter { it.ownerAccountId == owner.id && it.status == "approved" && it.receiveAlerts }
            .forEach { link -> invitedAccount(link)?.let { recipients.putIfAbsent(it.id, "trusted_circle" to null) } }
        members.filter { it.customerAccountId == owner.id && it.memberStatus == "approved" }.forEach { own ->
            val group = groups.first { it.id == own.communityGroupId }
            members.filter { it.communityGroupId == group.id && it.memberStatus == "approved" && it.receiveAlerts }
                .forEach { recipients.putIfAbsent(it.customerAccountId, "community_watch" to group) }
        }
        recipients.remove(owner.id)
        val vehicle = listOfNotNull(profile.text("vehicleMake"), profile.text("vehicleModel"), profile.text("vehicleRegistration"))
            .filter { it.isNotBlank() }.joinToString(" ")
        val where = if (event.latitude != null && event.longitude != null) " Location: ${event.latitude}, ${event.longitude}." else ""
        val severity = if (event.eventType in setOf("CRASH", "MEDICAL", "HIJACKING", "KIDNAPPING", "HOME_INVASION")) "critical" else "urgent"
        recipients.forEach { (accountId, reason) ->
            val recipient = accounts.first { it.id == accountId }
            appAlerts += AppAlert(
                nextId++, event.id, event.vehicleId, owner.id, accountId, recipient.phoneNumber, recipient.displayName, reason.first,
                alertType = event.eventType, title = "${readableType(event.eventType)} alert from ${owner.displayName}",
                message = "${owner.displayName} raised a ${readableType(event.eventType)} emergency" +
                    (if (vehicle.isNotEmpty()) " ($vehicle)." else ".") + where,
                severity = severity, latitude = event.latitude, longitude = event.longitude,
                groupId = reason.second?.id, groupName = reason.second?.name, createdAt = now()
            )
        }
        return recipients.size
    }

    private fun locationPing(c: Call, vehicleId: String, eventId: String): Any {
        val event = events.firstOrNull { it.id == eventId.toIntOrNull() && it.vehicleId == vehicleId }
            ?: refuse(404, "No such emergency event for this vehicle.")
        if (event.status != "active") refuse(409, "This emergency event is no longer active.")
        val latitude = c.dbl("latitude") ?: refuse(400, "A location is required.")
        val longitude = c.dbl("longitude") ?: refuse(400, "A location is required.")
        val ping = LocationPing(latitude, longitude, c.dbl("accuracyMeters", "accuracy"), c.dbl("speedMps", "speed"),
            c.dbl("bearingDegrees", "heading", "bearing"), c.str("source"), now())
        event.pings += ping
        event.latitude = latitude
        event.longitude = longitude
        appAlerts.filter { it.emergencyEventId == event.id }.forEach { it.latitude = latitude; it.longitude = longitude }
        return ok("Location received.", "eventId" to event.id, "ping" to ping)
    }

    private fun activate(vehicleId: String, activatedBy: String): Any {
        val state = emergencies.getOrPut(vehicleId) { VehicleEmergency() }.apply {
            emergencyActive = true
            activatedAt = now()
            this.activatedBy = activatedBy
        }
        return ok("Emergency activated.", "vehicleId" to vehicleId, "emergencyState" to state)
    }

    private fun deactivate(vehicleId: String): Any {
        val state = emergencies.getOrPut(vehicleId) { VehicleEmergency() }.apply {
            emergencyActive = false
            activatedAt = null
            activatedBy = null
            expiresAt = null
        }
        val time = now()
        events.filter { it.vehicleId == vehicleId && it.status == "active" }.forEach { event ->
            event.status = "resolved"
            event.resolvedAt = time
            appAlerts.filter { it.emergencyEventId == event.id && it.status !in closedAlertStatuses }.forEach { it.status = "cancelled" }
        }
        return ok("Emergency deactivated.", "vehicleId" to vehicleId, "emergencyState" to state)
    }

    // ---- profiles, partner links, documents ----

    /** The signed-in account and the vehicle's profile, refused when the vehicle is another account's. */
    private fun ownProfile(c: Call, vehicleId: String): Pair<Account, StoredProfile?> {
        val account = c.account()
        val profile = profiles[vehicleId]
        if (profile != null && profile.ownerAccountId != account.id) refuse(403, "This vehicle belongs to another account.")
        return account to profile
    }

    private fun saveProfile(c: Call, vehicleId: String): Any {
        val (account, existing) = ownProfile(c, vehicleId)
        val profile = existing?.apply { body = c.json } ?: StoredProfile(vehicleId, account.id, c.json).also { profiles[vehicleId] = it }
        // A stored partner link lasts only while the profile keeps the code it was made with.
        if (profile.medicalAidLink?.get("partnerCode")?.asString != profile.text("medicalAidPartnerCode")) profile.medicalAidLink = null
        if (profile.insuranceLink?.get("partnerCode")?.asString != profile.text("insurancePartnerCode")) profile.insuranceLink = null
        val reply = ok("Profile saved.", "vehicleId" to vehicleId).toMutableMap()
        profile.medicalAidLink?.let { reply["medicalAidPartnerLink"] = it }
        profile.insuranceLink?.let { reply["insurancePartnerLink"] = it }
        listOf("cpfPartnerCode" to "cpfPartnerLink", "securityPartnerCode" to "securityCompanyLink", "logisticsPartnerCode" to "logisticsPartnerLink")
            .forEach { (codeKey, linkKey) ->
                profile.text(codeKey)?.takeIf { it.isNotBlank() }?.let { reply[linkKey] = mapOf("partnerCode" to it, "status" to "linked") }
            }
        return reply
    }

    private fun linkPartner(c: Call, vehicleId: String, medical: Boolean): Any {
        val profile = ownProfile(c, vehicleId).second ?: refuse(404, "Save the profile before linking a partner.")
        val label = if (medical) "medical aid" else "insurance"
        val code = c.str(if (medical) "medicalAidPartnerCode" else "insurancePartnerCode")
        val link = if (code == null) {
            null
        } else {
            if (!c.bool(if (medical) "medicalAidLinkConsent" else "insuranceLinkConsent")) refuse(400, "Tick the consent box to link your $label.")
            JsonObject().apply {
                addProperty("partnerCode", code)
                addProperty("memberNumber", c.str(if (medical) "medicalAidNumber" else "insuranceMemberNumber"))
                addProperty("planName", c.str(if (medical) "medicalAidPlanName" else "insurancePlanName"))
                addProperty("status", "linked")
                addProperty("linkedAt", now())
            }
        }
        if (medical) profile.medicalAidLink = link else profile.insuranceLink = link
        val key = if (medical) "medicalAidPartnerLink" else "insurancePartnerLink"
        return if (link == null) ok("No $label partner code: nothing linked.") else ok("Linked to your $label partner.", key to link)
    }

    private fun documentJson(d: StoredDocument) = mapOf(
        "id" to d.id, "vehicle_id" to d.vehicleId, "original_name" to d.originalName, "mime_type" to d.mimeType,
        "size_bytes" to d.sizeBytes, "uploaded_at" to d.uploadedAt
    )

    private fun listDocuments(c: Call, vehicleId: String): Any {
        ownProfile(c, vehicleId)
        return mapOf("success" to true, "documents" to documents.filter { it.vehicleId == vehicleId }.map(::documentJson))
    }

    private fun uploadDocument(c: Call, vehicleId: String): Any {
        ownProfile(c, vehicleId).second ?: refuse(404, "Save the profile before uploading documents.")
        val boundary = c.headers.getFirst("Content-Type")?.substringAfter("boundary=", "")?.trim('"')?.takeIf { it.isNotEmpty() }
            ?: refuse(400, "Expected a multipart upload.")
        // Latin-1 keeps one char per byte, so indexes in the text are indexes in the body.
        val text = String(c.body, Charsets.ISO_8859_1)
        val partStart = text.indexOf("--$boundary").takeIf { it >= 0 } ?: refuse(400, "Malformed upload.")
        val headerEnd = text.indexOf("\r\n\r\n", partStart).takeIf { it >= 0 } ?: refuse(400, "Malformed upload.")
        val dataEnd = text.indexOf("\r\n--$boundary", headerEnd + 4).takeIf { it >= 0 } ?: refuse(400, "Malformed upload.")
        val partHeaders = text.substring(partStart, headerEnd)
        val name = Regex("filename=\"([^\"]*)\"").find(partHeaders)?.groupValues?.get(1)?.takeIf { it.isNotBlank() }
            ?: refuse(400, "The upload has no file name.")
        val type = Regex("(?i)content-type:\\s*([^\\r\\n]+)").find(partHeaders)?.groupValues?.get(1)?.trim() ?: "application/octet-stream"
        val size = dataEnd - (headerEnd + 4)
        if (size <= 0) refuse(400, "The file is empty.")
        if (documents.any { it.vehicleId == vehicleId && it.originalName.equals(name, ignoreCase = true) }) refuse(409, "$name is already uploaded.")
        val document = StoredDocument(nextId++, vehicleId, name, type, size, now())
        documents += document
        return ok("Document uploaded.", "document" to documentJson(document))
    }

    private fun accountProfiles(c: Call): Any {
        val account = c.account()
        val rows = profiles.values.filter { it.ownerAccountId == account.id }.map { profile ->
            JsonObject().apply {
                profile.body.entrySet().forEach { (key, value) -> add(key.replace(Regex("([a-z0-9])([A-Z])"), "$1_$2").lowercase(), value) }
                addProperty("vehicle_id", profile.vehicleId)
            }
        }
        return mapOf("success" to true, "profiles" to rows)
    }
}
