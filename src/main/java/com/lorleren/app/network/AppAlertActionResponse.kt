/*
 * Result of marking an app alert read or updating its status, optionally carrying the alert back.
 */
package com.lorleren.app.network

data class AppAlertActionResponse(
    val success: Boolean = false,
    val message: String? = null,
    val alert: AppAlertDelivery? = null
)
