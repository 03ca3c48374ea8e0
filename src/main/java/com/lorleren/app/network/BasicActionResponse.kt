/*
 * Carries an action outcome, where success defaults to false and message to null.
 */
package com.lorleren.app.network

data class BasicActionResponse(
    val success: Boolean = false,
    val message: String? = null
)
