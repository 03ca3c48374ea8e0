/*
 * Pairs a success flag and message with join requests, defaulting to an empty list.
 */
package com.lorleren.app.network

data class CommunityWatchJoinRequestsResponse(
    val success: Boolean = false,
    val message: String? = null,
    val requests: List<CommunityWatchJoinRequestStatus> = emptyList()
)
