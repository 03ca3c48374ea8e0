/*
 * Lists the four protection modes that the label helpers and the status record switch over.
 */
package com.lorleren.app.settings

enum class ProtectionMode {
    JOURNEY,
    HOME_GUARD,
    SILENT_THREAT,
    MEDICAL_READY
}
