/*
 * Holds a vehicle's emergency status from JSON, accepting camelCase or snake_case keys; missing
 * keys leave it inactive, and the timestamps stay as unparsed strings.
 */
package com.lorleren.app.network

import com.google.gson.annotations.SerializedName

data class EmergencyState(
    @SerializedName(value = "emergencyActive", alternate = ["emergency_active"])
    val emergencyActive: Boolean = false,

    @SerializedName(value = "activatedAt", alternate = ["activated_at"])
    val activatedAt: String? = null,

    @SerializedName(value = "activatedBy", alternate = ["activated_by"])
    val activatedBy: String? = null,

    @SerializedName(value = "expiresAt", alternate = ["expires_at"])
    val expiresAt: String? = null
)
