/*
 * Request body for registering a device token; platform and appType default to android and
 * customer.
 */
package com.lorleren.app.network

data class DeviceTokenRegisterRequest(
    val fcmToken: String,
    val platform: String = "android",
    val appType: String = "customer",
    val deviceLabel: String? = null
)
