/*
 * Dismisses an app alert by asking the shared API service to update its status, returning the
 * server's reply.
 */
package com.lorleren.app

import com.lorleren.app.network.AppAlertActionResponse
import com.lorleren.app.network.AppAlertStatusUpdateRequest
import com.lorleren.app.network.RetrofitClient

suspend fun dismissAppAlertResponse(
    bearerToken: String,
    alertId: Int
): AppAlertActionResponse {
    // Dismissal is a status update with the fixed value "dismissed", not a delete call.
    return RetrofitClient.apiService.updateAppAlertStatus(
        authorization = bearerToken,
        alertId = alertId,
        request = AppAlertStatusUpdateRequest(status = "dismissed")
    )
}
