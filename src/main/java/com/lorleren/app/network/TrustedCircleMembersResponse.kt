/*
 * Trusted circle member list reply; every field has a default, so members starts as an empty list.
 */
package com.lorleren.app.network

data class TrustedCircleMembersResponse(
    val success: Boolean = false,
    val message: String? = null,
    val members: List<TrustedCircleMember> = emptyList()
)
