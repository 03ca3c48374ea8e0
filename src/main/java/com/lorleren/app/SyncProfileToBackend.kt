/*
 * Saves a customer profile to the backend through ProfileBackendSync and prints whether that
 * worked. A false result is only printed, not returned, so the caller cannot tell success from
 * failure.
 */
package com.lorleren.app

import android.content.Context
import com.lorleren.app.profile.CustomerProfile
import com.lorleren.app.profile.ProfileBackendSync

suspend fun syncProfileToBackend(
    profileToSave: CustomerProfile,
    context: Context
) {
    val profileSynced = ProfileBackendSync.saveProfile(profileToSave, context)

    println(
        if (profileSynced) {
            "\u2705 Profile synced to backend: ${profileToSave.vehicleId}"
        } else {
            "\u26a0\ufe0f Profile backend sync failed. Local profile still saved."
        }
    )
}
