/*
 * Records the latest protection mode change (mode, armed flag, time, source) in private shared
 * preferences and reads it back as a ProtectionModeStatus, filling gaps from
 * SafetySettingsStorage. recordModeChange writes the record, and load and sameActiveMode read it.
 */
package com.lorleren.app.settings

import android.content.Context

object ProtectionModeStatusStorage {
    private const val PREFS_NAME = "street_sentinel_protection_mode_status"
    private const val KEY_MODE_NAME = "mode_name"
    private const val KEY_ARMED = "armed"
    private const val KEY_CHANGED_AT_MILLIS = "changed_at_millis"
    private const val KEY_SOURCE = "source"

    fun load(context: Context): ProtectionModeStatus {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Also serves as the default when no mode name has ever been stored.
        val fallbackMode = SafetySettingsStorage.loadLastProtectionMode(context)
        // An unknown stored mode name falls back to the last protection mode
        val mode = runCatching {
            ProtectionMode.valueOf(prefs.getString(KEY_MODE_NAME, fallbackMode.name) ?: fallbackMode.name)
        }.getOrDefault(fallbackMode)

        return ProtectionModeStatus(
            mode = mode,
            armed = SafetySettingsStorage.loadProtectionArmed(context),
            changedAtMillis = prefs.getLong(KEY_CHANGED_AT_MILLIS, 0L),
            source = prefs.getString(KEY_SOURCE, "App") ?: "App",
        )
    }

    fun recordModeChange(context: Context, mode: ProtectionMode, armed: Boolean, source: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_MODE_NAME, mode.name)
            .putBoolean(KEY_ARMED, armed)
            .putLong(KEY_CHANGED_AT_MILLIS, System.currentTimeMillis())
            .putString(KEY_SOURCE, source.trim().ifBlank { "App" })
            .apply()
    }

    fun sameActiveMode(context: Context, mode: ProtectionMode): Boolean {
        val current = load(context)
        // True only when protection is armed and the stored mode matches, so a matching but
        // disarmed mode gives false.
        return current.armed && current.mode == mode
    }
}
