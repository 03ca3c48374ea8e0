/*
 * Emergency document entry; only category has a non-empty default, "emergency".
 */
package com.lorleren.app.profile

data class EmergencyDocument(
    val label: String = "",
    val uri: String = "",
    val type: String = "",
    val category: String = "emergency"
)
