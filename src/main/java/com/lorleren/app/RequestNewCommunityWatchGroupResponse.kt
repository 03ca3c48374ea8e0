/*
 * Collects the fields for a proposed new community watch group, turns them into a request body,
 * and submits it through the shared Retrofit service.
 */
package com.lorleren.app

import android.location.Location
import com.lorleren.app.network.CommunityWatchActionResponse
import com.lorleren.app.network.CommunityWatchNewGroupRequest
import com.lorleren.app.network.RetrofitClient

suspend fun requestNewCommunityWatchGroupResponse(
    bearerToken: String,
    name: String,
    groupType: String,
    province: String,
    city: String,
    suburb: String,
    serviceArea: String,
    description: String,
    vehicleId: String,
    location: Location?,
    requestMessage: String
): CommunityWatchActionResponse {
    // Every text field except the vehicle id is trimmed first, and blank values become null,
    // except the group type, which falls back to "neighbourhood", and the message, which gets a
    // default review note; the name is trimmed but sent even when empty.
    return RetrofitClient.apiService.requestNewCommunityWatchGroup(
        authorization = bearerToken,
        request = CommunityWatchNewGroupRequest(
            name = name.trim(),
            groupType = groupType.trim().ifBlank { "neighbourhood" },
            province = province.trim().ifBlank { null },
            city = city.trim().ifBlank { null },
            suburb = suburb.trim().ifBlank { null },
            serviceArea = serviceArea.trim().ifBlank { null },
            description = description.trim().ifBlank { null },
            vehicleId = vehicleId.ifBlank { null },
            latitude = location?.latitude,
            longitude = location?.longitude,
            message = requestMessage.trim().ifBlank {
                "Please review this new community safety group request."
            }
        )
    )
}
