/*
 * Two overloads of deactivateEmergency end a vehicle's emergency on the backend and update shared
 * Compose state. Each sets isLoading, clears the error, runs the request on the IO dispatcher,
 * stops the location ping service, copies the server's emergencyActive value and switches to HOME.
 * Any exception sets a failure message instead, and finally clears isLoading.
 */
package com.lorleren.app

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lorleren.app.alerts.SilentThreatLocationPingService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deactivateEmergency(
    context: Context,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    vehicleId: String,
    emergencyActive: MutableState<Boolean>,
    currentScreen: MutableState<AppScreen>
) {
    isLoading.value = true
    errorMessage.value = null

    try {
        // Only the request runs on IO; the state writes below happen back on the caller's
        // dispatcher.
        val response = withContext(Dispatchers.IO) {
            requestEmergencyDeactivation(vehicleId = vehicleId)
        }

        // If the request throws, this is skipped and the ping service keeps running.
        SilentThreatLocationPingService.stop(context)

        // The flag comes from the server's reply rather than being forced to false.
        emergencyActive.value = response.emergencyState.emergencyActive

        currentScreen.value = AppScreen.HOME
    } catch (e: Exception) {
        errorMessage.value = "Failed to deactivate emergency."
    } finally {
        isLoading.value = false
    }
}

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
            requestEmergencyDeactivation(vehicleId = vehicleId)
        }

        SilentThreatLocationPingService.stop(context)
        emergencyActive.value = response.emergencyState.emergencyActive
        showSilentPanicOnEmergencyOpen.value = false
        // The success text goes through errorMessage, the same field used for failures.
        errorMessage.value = "Emergency deactivated."
        currentScreen.value = AppScreen.HOME
    } catch (e: Exception) {
        errorMessage.value = "Failed to deactivate emergency."
    } finally {
        isLoading.value = false
    }
}
