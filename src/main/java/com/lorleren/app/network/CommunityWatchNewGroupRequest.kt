/*
 * Describes a new group request: only name is required, groupType defaults to neighbourhood, and
 * the rest stay null unless set. Snake-case alternates let Gson also read group_type, service_area
 * and vehicle_id.
 */
package com.lorleren.app.network

import com.google.gson.annotations.SerializedName

data class CommunityWatchNewGroupRequest(
    val name: String,
    @SerializedName(value = "groupType", alternate = ["group_type"])
    val groupType: String = "neighbourhood",
    val province: String? = null,
    val city: String? = null,
    val suburb: String? = null,
    @SerializedName(value = "serviceArea", alternate = ["service_area"])
    val serviceArea: String? = null,
    val description: String? = null,
    @SerializedName(value = "vehicleId", alternate = ["vehicle_id"])
    val vehicleId: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val message: String? = null
)
