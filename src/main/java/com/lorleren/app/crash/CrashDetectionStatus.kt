/*
 * Immutable snapshot of monitoring values that CrashDetectionManager passes to its status
 * callback.
 */
package com.lorleren.app.crash

data class CrashDetectionStatus(
    val isMonitoring: Boolean = false,
    val impactValue: Float = 0f,
    val rotationValue: Float = 0f,
    val speedKmh: Float = 0f,
    val crashScore: Int = 0,
    val stateLabel: String = "Idle"
)
