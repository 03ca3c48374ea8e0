/*
 * Holds the active emergency events for one vehicle; fields default to false, null or empty.
 */
package com.lorleren.app.network

data class ActiveEmergencyEventsResponse(
    val success: Boolean = false,
    val vehicleId: String? = null,
    val events: List<EmergencyEvent> = emptyList()
)
