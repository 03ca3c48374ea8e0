/*
 * Request body for joining a community watch; Gson writes the key vehicleId but also reads
 * vehicle_id.
 */
package com.lorleren.app.network

import com.google.gson.annotations.SerializedName

data class CommunityWatchJoinRequest(
    @SerializedName(value = "vehicleId", alternate = ["vehicle_id"])
    val vehicleId: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val message: String? = null
)
