package com.lorleren.app

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lorleren.app.alerts.SilentThreatLocationPingService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Clears the previous error before the request so a stale message never shows beside a new
 * attempt.
 */
suspend fun deactivateEmergency(
    context: Context,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    vehicleId: String,
    emergencyActive: MutableState<Boolean>,
    currentScreen: MutableState<AppScreen>
) {
    setLoading(isLoading, true)
    setErrorMessage(errorMessage, null)

    try {
        // The network call runs on the IO dispatcher; the state updates after it resume on the
        // caller's context.
        val response = withContext(Dispatchers.IO) {
            requestEmergencyDeactivation(vehicleId = vehicleId)
        }

        // Pings stop only after the server accepted the deactivation; on failure they keep
        // running.
        SilentThreatLocationPingService.stop(context)

        // Uses the server's reported state, so emergencyActive stays true if the server still
        // reports it active.
        setEmergencyActive(emergencyActive, response.emergencyState.emergencyActive)

        setCurrentScreen(currentScreen, AppScreen.HOME)
    } catch (e: Exception) {
        setErrorMessage(errorMessage, "Failed to deactivate emergency.")
    } finally {
        // Runs on success and failure, so the loading flag never stays set.
        setLoading(isLoading, false)
    }
}
