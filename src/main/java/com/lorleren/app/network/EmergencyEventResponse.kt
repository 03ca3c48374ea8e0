package com.lorleren.app.network

import com.google.gson.annotations.SerializedName

/**
 * Reply to an emergency event; the event is null when the backend created none.
 */
data class EmergencyEventResponse(
    val success: Boolean = false,
    val message: String? = null,
    @SerializedName(value = "vehicleId", alternate = ["vehicle_id"])
    val vehicleId: String? = null,
    val event: EmergencyEvent? = null,
    @SerializedName(value = "emergencyState", alternate = ["emergency_state"])
    val emergencyState: EmergencyState = EmergencyState()
)
