/*
 * Request body carrying only the new role for a member.
 */
package com.lorleren.app.network

data class CommunityMemberRoleUpdateRequest(
    val role: String
)
