/*
 * Wraps one member role string; Gson writes memberRole and also accepts member_role.
 */
package com.lorleren.app.network

import com.google.gson.annotations.SerializedName

data class CommunityWatchMemberRoleUpdate(
    @SerializedName(value = "memberRole", alternate = ["member_role"])
    val memberRole: String
)
