/*
 * Request body to join a group by its join code, optionally naming a vehicle.
 */
package com.lorleren.app.network

data class CommunityGroupJoinRequest(
    val joinCode: String,
    val vehicleId: String? = null
)
