/*
 * Describes one member of a community watch group, tying the group, account, profile and vehicle
 * ids to contact details and alert settings. Gson reads camelCase or snake_case keys, and every
 * property defaults to null, so absent keys stay null.
 */
package com.lorleren.app.network

import com.google.gson.annotations.SerializedName

/**
 * receiveAlerts and shareLocationOnAlert are nullable Booleans, so callers must treat null apart
 * from false; memberRole and memberStatus are unchecked strings.
 */
data class CommunityWatchMember(
    val id: Int? = null,
    @SerializedName(value = "communityGroupId", alternate = ["community_group_id"])
    val communityGroupId: Int? = null,
    @SerializedName(value = "customerAccountId", alternate = ["customer_account_id"])
    val customerAccountId: Int? = null,
    @SerializedName(value = "customerProfileId", alternate = ["customer_profile_id"])
    val customerProfileId: Int? = null,
    @SerializedName(value = "vehicleId", alternate = ["vehicle_id"])
    val vehicleId: String? = null,
    @SerializedName(value = "memberRole", alternate = ["member_role"])
    val memberRole: String? = null,
    @SerializedName(value = "memberStatus", alternate = ["member_status"])
    val memberStatus: String? = null,
    @SerializedName(value = "displayName", alternate = ["display_name"])
    val displayName: String? = null,
    @SerializedName(value = "phoneNumber", alternate = ["phone_number"])
    val phoneNumber: String? = null,
    val email: String? = null,
    @SerializedName(value = "receiveAlerts", alternate = ["receive_alerts"])
    val receiveAlerts: Boolean? = null,
    @SerializedName(value = "shareLocationOnAlert", alternate = ["share_location_on_alert"])
    val shareLocationOnAlert: Boolean? = null
)
