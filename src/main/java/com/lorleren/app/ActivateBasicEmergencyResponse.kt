/*
 * Sends an emergency activation for one vehicle through the shared Retrofit API service and
 * returns the server's response unchanged.
 */
package com.lorleren.app

import com.lorleren.app.network.ActivateEmergencyRequest
import com.lorleren.app.network.EmergencyActionResponse
import com.lorleren.app.network.RetrofitClient

suspend fun activateBasicEmergencyResponse(
    vehicleId: String,
    activatedBy: String
): EmergencyActionResponse {
    return RetrofitClient.apiService.activateEmergency(
        vehicleId = vehicleId,
        request = ActivateEmergencyRequest(activatedBy = activatedBy)
    )
}
