/*
 * Sends the deactivation request for one vehicle to the API service and returns its
 * EmergencyActionResponse unchanged.
 */
package com.lorleren.app

import com.lorleren.app.network.EmergencyActionResponse
import com.lorleren.app.network.RetrofitClient

suspend fun requestEmergencyDeactivation(
    vehicleId: String
): EmergencyActionResponse {

    return RetrofitClient.apiService.deactivateEmergency(
        vehicleId = vehicleId
    )
}
