/*
 * Fetches subscription status from the API for the given bearer token.
 */
package com.lorleren.app

import com.lorleren.app.network.RetrofitClient
import com.lorleren.app.network.SubscriptionStatusResponse

internal suspend fun fetchSubscriptionStatus(bearerToken: String): SubscriptionStatusResponse =
    RetrofitClient.apiService.getSubscriptionStatus(bearerToken)
