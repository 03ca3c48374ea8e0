/*
 * Wraps an action's success flag, optional message and the affected member.
 */
package com.lorleren.app.network

data class CommunityMemberActionResponse(
    val success: Boolean = false,
    val message: String? = null,
    val member: CommunityMember? = null
)
