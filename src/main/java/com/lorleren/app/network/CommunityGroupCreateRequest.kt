/*
 * Request body to create a group; groupType defaults to "neighbourhood", vehicleId is optional.
 */
package com.lorleren.app.network

data class CommunityGroupCreateRequest(
    val name: String,
    val area: String,
    val groupType: String = "neighbourhood",
    val vehicleId: String? = null
)
