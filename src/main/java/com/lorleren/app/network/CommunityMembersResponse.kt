/*
 * Response wrapping a success flag, an optional message and a member list.
 */
package com.lorleren.app.network

data class CommunityMembersResponse(
    val success: Boolean = false,
    val message: String? = null,
    val members: List<CommunityMember> = emptyList()
)
