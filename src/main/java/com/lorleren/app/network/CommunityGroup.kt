/*
 * Holds one community group plus a member's role, status and alert settings for it. Every field is
 * nullable and defaults to null, so absent values stay null. isApprovedAdmin combines role and
 * status into one admin check.
 */
package com.lorleren.app.network

import com.google.gson.annotations.SerializedName

data class CommunityGroup(
    val id: Int? = null,
    val name: String? = null,
    val area: String? = null,

    @SerializedName(value = "groupType", alternate = ["group_type"])
    val groupType: String? = null,

    @SerializedName(value = "joinCode", alternate = ["join_code"])
    val joinCode: String? = null,

    val active: Boolean? = null,

    @SerializedName(value = "createdByAccountId", alternate = ["created_by_account_id"])
    val createdByAccountId: Int? = null,

    @SerializedName(value = "memberRole", alternate = ["member_role"])
    val memberRole: String? = null,

    @SerializedName(value = "memberStatus", alternate = ["member_status"])
    val memberStatus: String? = null,

    @SerializedName(value = "receiveAlerts", alternate = ["receive_alerts"])
    val receiveAlerts: Boolean? = null,

    @SerializedName(value = "shareLocationOnAlert", alternate = ["share_location_on_alert"])
    val shareLocationOnAlert: Boolean? = null
) {
    /**
     * True only when role is "admin" and status is "approved", case ignored, so "Admin" and
     * "APPROVED" pass; a null role or status yields false.
     */
    val isApprovedAdmin: Boolean
        get() = memberRole.equals("admin", ignoreCase = true) &&
                memberStatus.equals("approved", ignoreCase = true)
}
