package com.lorleren.app.network

import com.google.gson.annotations.SerializedName

/**
 * One emergency event of a vehicle, as the backend reports it.
 */
data class EmergencyEvent(
    val id: Int = 0,
    @SerializedName(value = "vehicleId", alternate = ["vehicle_id"])
    val vehicleId: String? = null,
    @SerializedName(value = "eventType", alternate = ["event_type"])
    val eventType: String? = null,
    val status: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    @SerializedName(value = "createdAt", alternate = ["created_at"])
    val createdAt: String? = null
)
