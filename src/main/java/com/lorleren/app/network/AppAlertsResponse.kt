/*
 * Wraps an alert list reply; absent fields default to false, null and empty.
 */
package com.lorleren.app.network

data class AppAlertsResponse(
    val success: Boolean = false,
    val message: String? = null,
    val alerts: List<AppAlertDelivery> = emptyList()
)
