/*
 * Holds an authentication reply: a success flag, plus an optional message, token and customer
 * account.
 */
package com.lorleren.app.network

data class AuthResponse(
    val success: Boolean,
    val message: String?,
    val token: String?,
    val account: CustomerAccount?
)
