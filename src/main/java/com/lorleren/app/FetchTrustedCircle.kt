/*
 * Fetches trusted circle members from the API for the given bearer token.
 */
package com.lorleren.app

import com.lorleren.app.network.RetrofitClient
import com.lorleren.app.network.TrustedCircleMembersResponse

internal suspend fun fetchTrustedCircle(bearerToken: String): TrustedCircleMembersResponse =
    RetrofitClient.apiService.getTrustedCircle(bearerToken)
