/*
 * Request body naming who activated an emergency for a vehicle.
 */
package com.lorleren.app.network

data class ActivateEmergencyRequest(
    val activatedBy: String
)
