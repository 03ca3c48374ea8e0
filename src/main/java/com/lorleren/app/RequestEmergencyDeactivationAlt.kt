/*
 * Makes the same deactivateEmergency API call as requestEmergencyDeactivation and returns the
 * EmergencyActionResponse, leaving errors to the caller.
 */
package com.lorleren.app

import com.lorleren.app.network.EmergencyActionResponse
import com.lorleren.app.network.RetrofitClient

suspend fun requestEmergencyDeactivationAlt(
    vehicleId: String
): EmergencyActionResponse {

    return RetrofitClient.apiService.deactivateEmergency(
        vehicleId = vehicleId
    )
}
