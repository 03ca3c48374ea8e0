/*
 * Sends a trusted circle invite after normalizing the form fields into a request body.
 */
package com.lorleren.app

import com.lorleren.app.network.RetrofitClient
import com.lorleren.app.network.TrustedCircleInviteRequest
import com.lorleren.app.network.TrustedCircleMemberActionResponse

internal suspend fun inviteTrustedCircleMemberResponse(
    bearerToken: String,
    displayName: String,
    phone: String,
    email: String,
    role: String
): TrustedCircleMemberActionResponse {
    // Every field is trimmed, and blank phone or email becomes null; role is also lowercased, so "
    // Admin " becomes admin and a blank role becomes family.
    return RetrofitClient.apiService.inviteTrustedCircleMember(
        bearerToken,
        TrustedCircleInviteRequest(
            displayName = displayName.trim(),
            trustedPhone = phone.trim().ifBlank { null },
            trustedEmail = email.trim().ifBlank { null },
            role = role.trim().lowercase().ifBlank { "family" }
        )
    )
}
