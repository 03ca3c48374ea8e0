/*
 * Asks the server, through the shared Retrofit API service, to reject one pending join request
 * within a given community watch group.
 */
package com.lorleren.app

import com.lorleren.app.network.CommunityWatchActionResponse
import com.lorleren.app.network.RetrofitClient

suspend fun rejectCommunityWatchJoinRequestResponse(
    bearerToken: String,
    groupId: Int,
    requestId: Int
): CommunityWatchActionResponse {
    return RetrofitClient.apiService.rejectCommunityWatchJoinRequest(
        authorization = bearerToken,
        groupId = groupId,
        requestId = requestId
    )
}
