package com.lorleren.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Setters the top-level parts beside App (activateEmergencyEvent, onCountdownFinished,
 * deactivateEmergency) use: each writes its value into the holder it is given.
 */
fun setLoading(isLoading: MutableState<Boolean>, value: Boolean) {
    isLoading.value = value
}

fun setErrorMessage(errorMessage: MutableState<String?>, value: String?) {
    errorMessage.value = value
}

fun setEmergencyActive(emergencyActive: MutableState<Boolean>, value: Boolean) {
    emergencyActive.value = value
}

fun setCurrentScreen(currentScreen: MutableState<AppScreen>, value: AppScreen) {
    currentScreen.value = value
}

fun setCountdownRunning(countdownRunning: MutableState<Boolean>, value: Boolean) {
    countdownRunning.value = value
}

fun setCountdownSeconds(countdownSeconds: MutableIntState, value: Int) {
    countdownSeconds.intValue = value
}
