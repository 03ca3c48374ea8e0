/*
 * Stops alert sound playback when the owning Compose effect leaves composition.
 */
package com.lorleren.app

import androidx.compose.runtime.DisposableEffectResult
import com.lorleren.app.alerts.AlertSoundPlayer

class AlertSoundStopDisposable : DisposableEffectResult {
    override fun dispose() {
        AlertSoundPlayer.stop()
    }
}
