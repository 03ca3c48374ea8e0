/*
 * Sends a mark-as-read call for one app alert through the shared Retrofit service, passing the
 * bearer token unchanged.
 */
package com.lorleren.app

import com.lorleren.app.network.AppAlertActionResponse
import com.lorleren.app.network.RetrofitClient

suspend fun markAppAlertReadResponse(
    bearerToken: String,
    alertId: Int
): AppAlertActionResponse {
    return RetrofitClient.apiService.markAppAlertRead(
        authorization = bearerToken,
        alertId = alertId
    )
}
