/*
 * Request body for a trusted-circle invite; phone and email are optional and the role defaults to
 * family.
 */
package com.lorleren.app.network

data class TrustedCircleInviteRequest(
    val displayName: String,
    val trustedPhone: String? = null,
    val trustedEmail: String? = null,
    val role: String = "family"
)
