/*
 * Lists contacts with an outcome, and contacts default to an empty list rather than null.
 */
package com.lorleren.app.network

data class CommunityAlertContactsResponse(
    val success: Boolean = false,
    val message: String? = null,
    val contacts: List<CommunityAlertContact> = emptyList()
)
