package com.lorleren.app.network

import com.google.gson.annotations.SerializedName

/**
 * Body of an emergency event; a missing location leaves every position field null.
 */
data class EmergencyEventRequest(
    @SerializedName(value = "eventType", alternate = ["event_type"])
    val eventType: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
    @SerializedName(value = "accuracyMeters", alternate = ["accuracy_meters"])
    val accuracyMeters: Double? = null,
    @SerializedName(value = "speedMps", alternate = ["speed_mps"])
    val speedMps: Double? = null,
    @SerializedName(value = "bearingDegrees", alternate = ["bearing_degrees"])
    val bearingDegrees: Double? = null,
    val source: String? = null,
    val notes: String? = null
)
