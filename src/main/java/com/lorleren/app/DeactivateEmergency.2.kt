package com.lorleren.app

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lorleren.app.alerts.SilentThreatLocationPingService
import com.lorleren.app.network.EmergencyActionResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the deactivation call off the main thread and mirrors the result into the given Compose
 * states; failures are reported through errorMessage, never thrown.
 */
suspend fun deactivateEmergency(
    context: Context,
    vehicleId: String,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    emergencyActive: MutableState<Boolean>,
    showSilentPanicOnEmergencyOpen: MutableState<Boolean>,
    currentScreen: MutableState<AppScreen>
) {
    isLoading.value = true
    errorMessage.value = null

    try {
        val response = withContext(Dispatchers.IO) {
            deactivateEmergencyResponse(vehicleId = vehicleId)
        }

        // Pings stop only after the server call returns, so a failed request leaves location
        // pinging running.
        SilentThreatLocationPingService.stop(context)
        // Takes the active flag from the server's reply rather than assuming false.
        emergencyActive.value = response.emergencyState.emergencyActive
        showSilentPanicOnEmergencyOpen.value = false
        errorMessage.value = "Emergency deactivated."
        currentScreen.value = AppScreen.HOME
    } catch (e: Exception) {
        errorMessage.value = "Failed to deactivate emergency."
    } finally {
        // Clears loading on success and failure alike.
        isLoading.value = false
    }
}
