// Stand-in for the app's backend, which can't be had here: own code, written from the app's calls and
// models. These are the in-memory records StubBackend keeps; tests read them through StubBackend.
package com.lorleren.stubs.backend

import com.google.gson.JsonObject

data class Account(
    val id: Int,
    var email: String?,
    var phoneNumber: String?,
    var firstName: String?,
    var lastName: String?,
    var password: String,
    val createdAt: String,
    var resetCode: String? = null,
    var resetCodeUsed: Boolean = false,
    var paidSince: String? = null,
    var paidUntil: String? = null
) {
    val displayName: String get() = listOfNotNull(firstName, lastName).joinToString(" ").trim().ifBlank { email ?: phoneNumber ?: "Account $id" }
}

data class Plan(
    val id: Int,
    val code: String,
    val name: String,
    val priceCents: Int,
    val currency: String,
    val billingPeriod: String,
    val periodMonths: Int,
    val active: Boolean = true
)

data class DeviceToken(val accountId: Int, val fcmToken: String, val platform: String?, val appType: String?, val deviceLabel: String?)

/** One vehicle's profile as the app posted it (camelCase keys), with its partner links. */
data class StoredProfile(
    val vehicleId: String,
    val ownerAccountId: Int,
    var body: JsonObject,
    var medicalAidLink: JsonObject? = null,
    var insuranceLink: JsonObject? = null
) {
    fun text(key: String): String? = body.get(key)?.takeIf { it.isJsonPrimitive }?.asString
}

data class StoredDocument(val id: Int, val vehicleId: String, val originalName: String, val mimeType: String, val sizeBytes: Int, val uploadedAt: String)

data class VehicleEmergency(
    var emergencyActive: Boolean = false,
    var activatedAt: String? = null,
    var activatedBy: String? = null,
    var expiresAt: String? = null
)

data class LocationPing(val latitude: Double?, val longitude: Double?, val accuracyMeters: Double?, val speedMps: Double?, val bearingDegrees: Double?, val source: String?, val createdAt: String)

data class EmergencyRecord(
    val id: Int,
    val vehicleId: String,
    val eventType: String,
    var status: String,
    var latitude: Double?,
    var longitude: Double?,
    val accuracyMeters: Double?,
    val speedMps: Double?,
    val bearingDegrees: Double?,
    val source: String?,
    val notes: String?,
    val createdAt: String,
    var resolvedAt: String? = null,
    @Transient val pings: MutableList<LocationPing> = mutableListOf()
)

/** Field names as AppAlertDelivery reads them, so it is sent as it is. */
data class AppAlert(
    val id: Int,
    val emergencyEventId: Int?,
    val vehicleId: String?,
    val sourceAccountId: Int?,
    val recipientAccountId: Int,
    val recipientPhone: String?,
    val recipientName: String?,
    val recipientRole: String,
    val recipientAppType: String = "customer",
    val alertType: String,
    val title: String,
    val message: String,
    val severity: String,
    var latitude: Double?,
    var longitude: Double?,
    var status: String = "unread",
    val groupId: Int? = null,
    val groupName: String? = null,
    val createdAt: String,
    var readAt: String? = null,
    var dismissedAt: String? = null
)

/** An invite from the owner; the invited side is the account matching trustedPhone or trustedEmail. */
data class TrustedLink(
    val id: Int,
    val ownerAccountId: Int,
    var trustedAccountId: Int?,
    val displayName: String,
    val trustedPhone: String?,
    val trustedEmail: String?,
    val role: String,
    var status: String = "pending",
    var receiveAlerts: Boolean = true,
    val createdAt: String,
    var updatedAt: String
)

data class WatchGroup(
    val id: Int,
    val name: String,
    val groupType: String,
    val description: String?,
    val province: String?,
    val city: String?,
    val suburb: String?,
    val serviceArea: String?,
    val latitude: Double?,
    val longitude: Double?,
    val radiusMeters: Int,
    val contactPerson: String?,
    val contactPhone: String?,
    val contactEmail: String?,
    val joinCode: String,
    var status: String = "active",
    val createdByAccountId: Int,
    val createdAt: String
)

data class WatchMember(
    val id: Int,
    val communityGroupId: Int,
    val customerAccountId: Int,
    val vehicleId: String?,
    var memberRole: String,
    var memberStatus: String = "approved",
    var receiveAlerts: Boolean = true,
    var shareLocationOnAlert: Boolean = true
)

/** Field names as CommunityWatchJoinRequestStatus reads them. */
data class JoinRequest(
    val id: Int,
    val communityGroupId: Int,
    val customerAccountId: Int,
    val vehicleId: String?,
    val requestMessage: String?,
    val latitude: Double?,
    val longitude: Double?,
    var status: String = "pending",
    var adminNote: String? = null,
    val createdAt: String,
    var updatedAt: String
)

/** Field names as CommunityAlertContact reads them. */
data class AlertContact(val id: Int, val groupId: Int, val name: String, val phoneNumber: String, val contactType: String, var active: Boolean = true)
