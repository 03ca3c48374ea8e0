/*
 * Updates one member's role in a community watch group through the shared Retrofit service,
 * returning the server's action response.
 */
package com.lorleren.app

import com.lorleren.app.network.CommunityWatchActionResponse
import com.lorleren.app.network.CommunityWatchMemberRoleUpdate
import com.lorleren.app.network.RetrofitClient

suspend fun updateCommunityWatchMemberRoleResponse(
    bearerToken: String,
    groupId: Int,
    memberId: Int,
    memberRole: String
): CommunityWatchActionResponse {
    // The role string is wrapped in the update body exactly as given, with no trimming or blank
    // check.
    return RetrofitClient.apiService.updateCommunityWatchMemberRole(
        authorization = bearerToken,
        groupId = groupId,
        memberId = memberId,
        request = CommunityWatchMemberRoleUpdate(
            memberRole = memberRole
        )
    )
}
