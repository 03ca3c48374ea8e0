package com.lorleren.app.network

/**
 * Both fields have defaults, so missing keys read as failure with no message.
 */
data class PasswordResetResponse(
    val success: Boolean = false,
    val message: String? = null
)
