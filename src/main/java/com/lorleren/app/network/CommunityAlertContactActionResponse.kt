/*
 * Wraps the outcome of a contact action along with the affected contact, which may be absent.
 */
package com.lorleren.app.network

data class CommunityAlertContactActionResponse(
    val success: Boolean = false,
    val message: String? = null,
    val contact: CommunityAlertContact? = null
)
