/*
 * Request body carrying the single new status value for an alert.
 */
package com.lorleren.app.network

data class AppAlertStatusUpdateRequest(
    val status: String
)
