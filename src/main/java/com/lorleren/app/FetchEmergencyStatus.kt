/*
 * Fetches one vehicle's emergency status from the API service, leaving any exception to the
 * caller.
 */
package com.lorleren.app

import com.lorleren.app.network.EmergencyStatusResponse
import com.lorleren.app.network.RetrofitClient

suspend fun fetchEmergencyStatus(vehicleId: String): EmergencyStatusResponse {
    return RetrofitClient.apiService.getEmergencyStatus(vehicleId)
}
