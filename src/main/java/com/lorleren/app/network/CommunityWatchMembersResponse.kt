/*
 * Constructor defaults give success false, null message and empty members.
 */
package com.lorleren.app.network

data class CommunityWatchMembersResponse(
    val success: Boolean = false,
    val message: String? = null,
    val members: List<CommunityWatchMember> = emptyList()
)
