/*
 * Reply listing groups; the list defaults to empty and success to false.
 */
package com.lorleren.app.network

data class CommunityGroupsResponse(
    val success: Boolean = false,
    val message: String? = null,
    val groups: List<CommunityGroup> = emptyList()
)
