/*
 * Ends crash monitoring when its Compose effect is disposed, unless the developer screen is
 * current.
 */
package com.lorleren.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.lorleren.app.crash.CrashDetectionManager

/**
 * Reads the screen state at dispose time, not at creation.
 */
class CrashMonitorDisposable(
    private val crashManager: CrashDetectionManager,
    private val currentScreen: MutableState<AppScreen>
) : DisposableEffectResult {
    override fun dispose() {
        // Keep monitoring alive while the developer screen is shown
        if (currentScreen.value != AppScreen.DEVELOPER) {
            crashManager.stopMonitoring()
        }
    }
}
