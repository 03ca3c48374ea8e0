/*
 * Fetches the member list of one community watch group by its ID, authorized with the bearer
 * token.
 */
package com.lorleren.app

import com.lorleren.app.network.CommunityWatchMembersResponse
import com.lorleren.app.network.RetrofitClient

internal suspend fun fetchCommunityWatchGroupMembers(bearerToken: String, groupId: Int): CommunityWatchMembersResponse =
    RetrofitClient.apiService.getCommunityWatchGroupMembers(bearerToken, groupId)
