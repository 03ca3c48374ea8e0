/*
 * Turns an expired countdown into an emergency whose trigger source is "CRASH". Both countdown
 * states are written first, and the rest of the received state is handed to
 * activateEmergencyEvent, which this function waits on.
 */
package com.lorleren.app

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorleren.app.network.AppAlertDelivery
import com.lorleren.app.profile.CustomerProfile
import com.lorleren.app.settings.SafetySettings
import kotlinx.coroutines.CoroutineScope

/**
 * Only countdownRunning and countdownSeconds are used here; every other parameter is passed by
 * name, unchanged, to activateEmergencyEvent.
 */
suspend fun onCountdownFinished(
    countdownRunning: MutableState<Boolean>,
    countdownSeconds: MutableIntState,
    profileComplete: Boolean,
    vehicleId: String,
    subscriptionActive: Boolean,
    scope: CoroutineScope,
    errorMessage: MutableState<String?>,
    currentScreen: MutableState<AppScreen>,
    safetySettings: MutableState<SafetySettings>,
    context: Context,
    isLoading: MutableState<Boolean>,
    silentThreatPopupSuppressedUntil: MutableState<Long>,
    popupAlert: MutableState<AppAlertDelivery?>,
    emergencyActive: MutableState<Boolean>,
    appAlertsLoading: MutableState<Boolean>,
    appAlertsMessage: MutableState<String?>,
    appAlerts: MutableState<List<AppAlertDelivery>>,
    lastAudibleAlertId: MutableState<Int?>,
    lastAudibleAlertSoundAtMs: MutableState<Long>,
    lastPopupAlertId: MutableState<Int?>,
    profile: MutableState<CustomerProfile>,
    showSilentPanicOnEmergencyOpen: MutableState<Boolean>,
    deviceLockAdminActive: MutableState<Boolean>
) {
    // Countdown ran out: reset it and raise the emergency as a crash event
    countdownRunning.value = false
    // The countdown is stopped and its count set to 10 before the emergency call. It therefore
    // reads as finished while activateEmergencyEvent is still suspended, and also if that call
    // throws.
    countdownSeconds.intValue = 10

    // triggerSource is the only argument set here rather than taken from the caller; any exception
    // from this call propagates out of onCountdownFinished.
    activateEmergencyEvent(
        profileComplete = profileComplete,
        vehicleId = vehicleId,
        subscriptionActive = subscriptionActive,
        scope = scope,
        errorMessage = errorMessage,
        currentScreen = currentScreen,
        safetySettings = safetySettings,
        context = context,
        isLoading = isLoading,
        silentThreatPopupSuppressedUntil = silentThreatPopupSuppressedUntil,
        popupAlert = popupAlert,
        emergencyActive = emergencyActive,
        appAlertsLoading = appAlertsLoading,
        appAlertsMessage = appAlertsMessage,
        appAlerts = appAlerts,
        lastAudibleAlertId = lastAudibleAlertId,
        lastAudibleAlertSoundAtMs = lastAudibleAlertSoundAtMs,
        lastPopupAlertId = lastPopupAlertId,
        profile = profile,
        showSilentPanicOnEmergencyOpen = showSilentPanicOnEmergencyOpen,
        deviceLockAdminActive = deviceLockAdminActive,
        triggerSource = "CRASH"
    )
}
