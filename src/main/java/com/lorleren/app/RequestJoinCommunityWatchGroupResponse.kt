/*
 * Builds a join request for a community watch group and sends it through the shared Retrofit
 * service, returning the server's action response.
 */
package com.lorleren.app

import android.location.Location
import com.lorleren.app.network.CommunityWatchActionResponse
import com.lorleren.app.network.CommunityWatchJoinRequest
import com.lorleren.app.network.RetrofitClient

suspend fun requestJoinCommunityWatchGroupResponse(
    bearerToken: String,
    groupId: Int,
    vehicleId: String,
    location: Location?,
    requestMessage: String
): CommunityWatchActionResponse {
    // A blank vehicle id becomes null, a null location leaves both coordinates null, and a blank
    // message is replaced with a default approval request.
    return RetrofitClient.apiService.requestJoinCommunityWatchGroup(
        authorization = bearerToken,
        groupId = groupId,
        request = CommunityWatchJoinRequest(
            vehicleId = vehicleId.ifBlank { null },
            latitude = location?.latitude,
            longitude = location?.longitude,
            message = requestMessage.ifBlank {
                "Please approve my request to join this Street Sentinel community safety group."
            }
        )
    )
}
