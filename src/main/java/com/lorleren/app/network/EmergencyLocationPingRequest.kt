package com.lorleren.app.network

import com.google.gson.annotations.SerializedName

/**
 * One location fix sent while a silent threat event is live.
 */
data class EmergencyLocationPingRequest(
    val latitude: Double,
    val longitude: Double,
    @SerializedName(value = "accuracyMeters", alternate = ["accuracy_meters"])
    val accuracyMeters: Double? = null,
    @SerializedName(value = "speedMps", alternate = ["speed_mps"])
    val speedMps: Double? = null,
    @SerializedName(value = "bearingDegrees", alternate = ["bearing_degrees"])
    val bearingDegrees: Double? = null,
    val source: String? = null
)
