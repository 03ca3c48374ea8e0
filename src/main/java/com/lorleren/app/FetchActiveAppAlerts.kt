/*
 * Fetches the active app alerts from the API for the given bearer token.
 */
package com.lorleren.app

import com.lorleren.app.network.AppAlertsResponse
import com.lorleren.app.network.RetrofitClient

internal suspend fun fetchActiveAppAlerts(bearerToken: String): AppAlertsResponse =
    RetrofitClient.apiService.getActiveAppAlerts(bearerToken)
