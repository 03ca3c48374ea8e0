package com.lorleren.app.network

// Request objects
data class LoginRequest(
    val emailOrPhone: String,
    val password: String
)
