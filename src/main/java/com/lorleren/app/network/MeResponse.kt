package com.lorleren.app.network

/**
 * Current-account reply; account is nullable, so callers must check it before use.
 */
data class MeResponse(
    val success: Boolean,
    val account: CustomerAccount?
)
