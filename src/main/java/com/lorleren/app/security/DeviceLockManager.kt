/*
 * Wraps DevicePolicyManager so callers can check whether the admin receiver is active, build the
 * system request that asks the user to activate it, and lock the screen. Every method builds the
 * same ComponentName, so the check, the request and the lock all refer to one receiver.
 */
package com.lorleren.app.security

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent

/**
 * Screen locking through DevicePolicyManager. It only works after the user has activated
 * LorleRenDeviceAdminReceiver as a device admin.
 */
object DeviceLockManager {

    fun componentName(context: Context): ComponentName {
        return ComponentName(
            context,
            LorleRenDeviceAdminReceiver::class.java
        )
    }

    /**
     * Returns false when the device policy service is unavailable, instead of throwing.
     */
    fun isDeviceAdminActive(context: Context): Boolean {
        val devicePolicyManager = context.getSystemService(
            Context.DEVICE_POLICY_SERVICE
        ) as? DevicePolicyManager ?: return false

        return devicePolicyManager.isAdminActive(
            componentName(context)
        )
    }

    /**
     * The returned intent opens the system prompt, which shows EXTRA_ADD_EXPLANATION to the user.
     * isDeviceAdminActive only turns true once the user accepts.
     */
    fun createEnableDeviceAdminIntent(context: Context): Intent {
        return Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN).apply {
            putExtra(
                DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                componentName(context)
            )
            putExtra(
                DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                "Street Sentinel can lock the phone immediately after silent threat alerts such as hijacking, kidnapping, or home invasion."
            )
        }
    }

    /**
     * Returns true only when lockNow was actually called. A missing service, an inactive admin or
     * any thrown exception gives false, so callers never see an exception.
     */
    fun lockNow(context: Context): Boolean {
        return try {
            val devicePolicyManager = context.getSystemService(
                Context.DEVICE_POLICY_SERVICE
            ) as? DevicePolicyManager ?: return false

            val admin = componentName(context)
            // Checked first because lockNow needs this component to be an active admin.
            if (!devicePolicyManager.isAdminActive(admin)) {
                return false
            }

            devicePolicyManager.lockNow()
            true
        } catch (e: Exception) {
            false
        }
    }
}
