/*
 * Reports a typed emergency event for a vehicle, packing whatever position data a Location offers
 * into the request sent through the shared Retrofit API service.
 */
package com.lorleren.app

import android.location.Location
import com.lorleren.app.network.EmergencyEventRequest
import com.lorleren.app.network.EmergencyEventResponse
import com.lorleren.app.network.RetrofitClient

suspend fun activateEmergencyEventResponse(
    vehicleId: String,
    eventType: String,
    location: Location?
): EmergencyEventResponse {
    // Arguments are positional, so their order must follow EmergencyEventRequest's constructor; a
    // null location sends every position field as null, and Float accuracy, speed and bearing are
    // widened to Double.
    return RetrofitClient.apiService.activateEmergencyEvent(
        vehicleId = vehicleId,
        request = EmergencyEventRequest(
            eventType,
            location?.latitude,
            location?.longitude,
            location?.accuracy?.toDouble(),
            location?.speed?.toDouble(),
            location?.bearing?.toDouble(),
            "street_sentinel_app",
            null
        )
    )
}
