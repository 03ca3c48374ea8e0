/*
 * Holds the server's reply to a community watch action and is mapped from JSON by Gson.
 */
package com.lorleren.app.network

import com.google.gson.annotations.SerializedName

/**
 * Gson fills blockingGroup from either the "blockingGroup" or the "blocking_group" JSON key.
 */
data class CommunityWatchActionResponse(
    val success: Boolean = false,
    val message: String? = null,
    val group: CommunityWatchGroup? = null,
    val request: CommunityWatchJoinRequestStatus? = null,
    val member: CommunityWatchMember? = null,
    @SerializedName(value = "blockingGroup", alternate = ["blocking_group"])
    val blockingGroup: CommunityWatchGroup? = null,
)
