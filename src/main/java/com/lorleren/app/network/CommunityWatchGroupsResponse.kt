/*
 * Wraps a group list with a success flag and an optional message.
 */
package com.lorleren.app.network

data class CommunityWatchGroupsResponse(
    val success: Boolean = false,
    val message: String? = null,
    val groups: List<CommunityWatchGroup> = emptyList()
)
