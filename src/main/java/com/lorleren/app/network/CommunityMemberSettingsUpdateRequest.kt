/*
 * Request body setting both member alert flags, each always supplied.
 */
package com.lorleren.app.network

data class CommunityMemberSettingsUpdateRequest(
    val receiveAlerts: Boolean,
    val shareLocationOnAlert: Boolean
)
