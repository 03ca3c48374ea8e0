/*
 * Reply to an emergency action; emergencyState accepts camelCase or snake_case and defaults to
 * EmergencyState().
 */
package com.lorleren.app.network

import com.google.gson.annotations.SerializedName

data class EmergencyActionResponse(
    val success: Boolean = false,
    val message: String? = null,
    val vehicleId: String? = null,

    @SerializedName(value = "emergencyState", alternate = ["emergency_state"])
    val emergencyState: EmergencyState = EmergencyState()
)
