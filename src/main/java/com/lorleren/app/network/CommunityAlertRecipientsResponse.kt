/*
 * Reply naming which recipients an alert for a vehicle and event type reaches; success defaults
 * false, recipients empty.
 */
package com.lorleren.app.network

data class CommunityAlertRecipientsResponse(
    val success: Boolean = false,
    val message: String? = null,
    val vehicleId: String? = null,
    val eventType: String? = null,
    val recipients: List<CommunityAlertRecipient> = emptyList()
)
