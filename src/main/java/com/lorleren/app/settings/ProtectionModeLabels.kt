/*
 * Maps each ProtectionMode to fixed English strings: a short label, a notification title and a
 * notification body. Each when has no else branch, so a new enum constant fails to compile here
 * until every function covers it.
 */
package com.lorleren.app.settings

object ProtectionModeLabels {
    fun shortLabel(mode: ProtectionMode): String {
        return when (mode) {
            ProtectionMode.JOURNEY -> "Journey"
            ProtectionMode.HOME_GUARD -> "Home Guard"
            ProtectionMode.SILENT_THREAT -> "Silent Threat"
            ProtectionMode.MEDICAL_READY -> "Medical Ready"
        }
    }

    fun notificationTitle(mode: ProtectionMode): String {
        return when (mode) {
            ProtectionMode.JOURNEY -> "Journey protection active"
            ProtectionMode.HOME_GUARD -> "Home protection active"
            ProtectionMode.SILENT_THREAT -> "Silent protection active"
            // Unlike the other three titles, this one says ready rather than active.
            ProtectionMode.MEDICAL_READY -> "Medical profile ready"
        }
    }

    fun notificationText(mode: ProtectionMode): String {
        return when (mode) {
            ProtectionMode.JOURNEY -> "Tap to open emergency access while travelling."
            ProtectionMode.HOME_GUARD -> "Tap to open home emergency access."
            ProtectionMode.SILENT_THREAT -> "Tap to open discreet emergency access."
            ProtectionMode.MEDICAL_READY -> "Tap to show emergency QR and medical access."
        }
    }
}
