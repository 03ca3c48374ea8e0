/*
 * Fetches the join requests of one community watch group by its ID, authorized with the bearer
 * token.
 */
package com.lorleren.app

import com.lorleren.app.network.CommunityWatchJoinRequestsResponse
import com.lorleren.app.network.RetrofitClient

internal suspend fun fetchCommunityWatchGroupJoinRequests(bearerToken: String, groupId: Int): CommunityWatchJoinRequestsResponse =
    RetrofitClient.apiService.getCommunityWatchGroupJoinRequests(bearerToken, groupId)
