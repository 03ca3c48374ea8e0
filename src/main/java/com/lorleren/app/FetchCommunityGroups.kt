/*
 * Requests nearby community watch groups from the API for an optional location.
 */
package com.lorleren.app

import android.location.Location
import com.lorleren.app.network.CommunityWatchGroupsResponse
import com.lorleren.app.network.RetrofitClient

/**
 * A null location sends null for both coordinates instead of throwing.
 */
internal suspend fun fetchCommunityGroups(
    bearerToken: String,
    location: Location?
): CommunityWatchGroupsResponse = RetrofitClient.apiService.getNearbyCommunityWatchGroups(
    bearerToken,
    location?.latitude,
    location?.longitude,
    25000,
)
