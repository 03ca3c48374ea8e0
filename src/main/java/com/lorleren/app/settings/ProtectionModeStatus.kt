/*
 * Pairs a mode with its armed flag, the change time in milliseconds and a free-text source.
 */
package com.lorleren.app.settings

data class ProtectionModeStatus(
    val mode: ProtectionMode,
    val armed: Boolean,
    val changedAtMillis: Long,
    val source: String
)
