/*
 * Carries a member action's success flag, optional message and resulting member.
 */
package com.lorleren.app.network

data class TrustedCircleMemberActionResponse(
    val success: Boolean = false,
    val message: String? = null,
    val member: TrustedCircleMember? = null
)
