/*
 * Approves a pending join request in a community watch group by calling the shared API service
 * with the bearer token and the group and request ids.
 */
package com.lorleren.app

import com.lorleren.app.network.CommunityWatchActionResponse
import com.lorleren.app.network.CommunityWatchApproveJoinRequest
import com.lorleren.app.network.RetrofitClient

suspend fun approveCommunityWatchJoinRequestResponse(
    bearerToken: String,
    groupId: Int,
    requestId: Int,
    makeAdmin: Boolean
): CommunityWatchActionResponse {
    // The makeAdmin flag travels in the request body, while the ids are passed as separate call
    // arguments.
    return RetrofitClient.apiService.approveCommunityWatchJoinRequest(
        authorization = bearerToken,
        groupId = groupId,
        requestId = requestId,
        request = CommunityWatchApproveJoinRequest(makeAdmin = makeAdmin)
    )
}
