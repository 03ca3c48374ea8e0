/*
 * Reply to a group action, carrying the affected group if any; success defaults false.
 */
package com.lorleren.app.network

data class CommunityGroupActionResponse(
    val success: Boolean = false,
    val message: String? = null,
    val group: CommunityGroup? = null
)
