package com.lorleren.app.network

/**
 * Request body that starts a password reset for one email or phone.
 */
data class PasswordResetRequest(
    val emailOrPhone: String
)
