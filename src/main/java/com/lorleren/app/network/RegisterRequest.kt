package com.lorleren.app.network

/**
 * Only password is required; Gson's default settings leave null fields out of the sent JSON.
 */
data class RegisterRequest(
    val email: String?,
    val phoneNumber: String?,
    val password: String,
    val firstName: String?,
    val lastName: String?
)
