/*
 * Reply to device token registration; success reads false when absent.
 */
package com.lorleren.app.network

data class DeviceTokenRegisterResponse(
    val success: Boolean = false,
    val message: String? = null
)
