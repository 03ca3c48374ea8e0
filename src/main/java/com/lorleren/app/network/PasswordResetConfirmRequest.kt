package com.lorleren.app.network

/**
 * Request body for finishing a password reset with the code and a new password.
 */
data class PasswordResetConfirmRequest(
    val emailOrPhone: String,
    val code: String,
    val newPassword: String
)
