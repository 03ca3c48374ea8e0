/*
 * Holds one community watch group as the server describes it, covering location, contact details,
 * join code and the current user's membership, and reads join and admin state from those fields.
 * Gson fills the fields from JSON, and the three helper methods answer membership questions
 * without callers matching strings themselves.
 */
package com.lorleren.app.network

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so a partial payload still parses. Each annotated field accepts either
 * its camelCase name or the snake_case alternate when read, and is written back under the
 * camelCase name.
 */
data class CommunityWatchGroup(
    val id: Int? = null,
    val name: String? = null,
    @SerializedName(value = "groupType", alternate = ["group_type"])
    val groupType: String? = null,
    val description: String? = null,
    val province: String? = null,
    val city: String? = null,
    val suburb: String? = null,

    @SerializedName(value = "serviceArea", alternate = ["service_area"])
    val serviceArea: String? = null,

    val latitude: Double? = null,
    val longitude: Double? = null,

    @SerializedName(value = "radiusMeters", alternate = ["radius_meters"])
    val radiusMeters: Int? = null,

    @SerializedName(value = "duplicateRadiusMeters", alternate = ["duplicate_radius_meters"])
    val duplicateRadiusMeters: Int? = null,

    @SerializedName(value = "contactPerson", alternate = ["contact_person"])
    val contactPerson: String? = null,

    @SerializedName(value = "contactPhone", alternate = ["contact_phone"])
    val contactPhone: String? = null,

    @SerializedName(value = "contactEmail", alternate = ["contact_email"])
    val contactEmail: String? = null,

    @SerializedName(value = "joinCode", alternate = ["join_code"])
    val joinCode: String? = null,

    val status: String? = null,
    val active: Boolean? = null,
    val verified: Boolean? = null,

    @SerializedName(value = "distanceMeters", alternate = ["distance_meters"])
    val distanceMeters: Double? = null,

    @SerializedName(value = "joinRequestStatus", alternate = ["join_request_status"])
    val joinRequestStatus: String? = null,

    @SerializedName(value = "memberRole", alternate = ["member_role"])
    val memberRole: String? = null,

    @SerializedName(value = "memberStatus", alternate = ["member_status"])
    val memberStatus: String? = null,

    @SerializedName(value = "canManageMembers", alternate = ["can_manage_members"])
    val canManageMembers: Boolean? = null,

    @SerializedName(value = "memberCount", alternate = ["member_count"])
    val memberCount: Int? = null,

    @SerializedName(value = "createdAt", alternate = ["created_at"])
    val createdAt: String? = null,

    @SerializedName(value = "updatedAt", alternate = ["updated_at"])
    val updatedAt: String? = null
) {
    // The check ignores case, so "PENDING" counts. A null status gives false, because a null
    // receiver never equals a non-null string.
    fun isPendingJoin(): Boolean {
        return joinRequestStatus.equals("pending", ignoreCase = true)
    }

    // Either field being "approved" is enough. So joinRequestStatus "pending" with memberStatus
    // "Approved" returns true, and the same group can then also answer true to isPendingJoin.
    fun isApprovedJoin(): Boolean {
        return joinRequestStatus.equals("approved", ignoreCase = true) ||
                memberStatus.equals("approved", ignoreCase = true)
    }

    // An explicit canManageMembers of true grants admin whatever the role. Null or false falls
    // back to requiring memberRole "admin" and memberStatus "approved" together, so an admin whose
    // status is "pending" gets false.
    fun isApprovedAdmin(): Boolean {
        return canManageMembers == true ||
                (memberRole.equals("admin", ignoreCase = true) &&
                        memberStatus.equals("approved", ignoreCase = true))
    }
}
