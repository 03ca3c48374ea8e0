/*
 * Wraps the emergency status reply; a missing emergencyState key yields an inactive default rather
 * than null.
 */
package com.lorleren.app.network

import com.google.gson.annotations.SerializedName

data class EmergencyStatusResponse(
    val success: Boolean = false,
    val vehicleId: String? = null,

    @SerializedName(value = "emergencyState", alternate = ["emergency_state"])
    val emergencyState: EmergencyState = EmergencyState()
)
