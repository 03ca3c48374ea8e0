package com.lorleren.app

import android.app.Activity
import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.runtime.MutableState
import com.lorleren.app.alerts.AlertSoundPlayer
import com.lorleren.app.alerts.EmergencySmsManager
import com.lorleren.app.alerts.SilentThreatLocationPingService
import com.lorleren.app.alerts.getBestLastKnownLocation
import com.lorleren.app.network.AppAlertDelivery
import com.lorleren.app.profile.CustomerProfile
import com.lorleren.app.security.DeviceLockManager
import com.lorleren.app.settings.SafetySettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Event types that stay quiet on the activating phone. */
private val SILENT_THREAT_EVENT_TYPES = setOf("HIJACKING", "KIDNAPPING", "HOME_INVASION")

/** How long this phone's own popup and sound stay suppressed after it raised a silent threat. */
private const val SILENT_THREAT_POPUP_SUPPRESSION_MS = 10 * 60 * 1000L

/** The brief vibration that confirms a silent alert was sent. */
private const val SILENT_ALERT_VIBRATION_MS = 150L

/**
 * Raises an emergency event of type triggerSource ("CRASH" from the crash countdown, the chosen
 * type from the emergency screen) with the best last known location. Refuses with a message,
 * sending nothing, when the profile is incomplete, the subscription is not active or master alerts
 * are off. A failure shows a message and leaves the state as it was.
 */
suspend fun activateEmergencyEvent(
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
    deviceLockAdminActive: MutableState<Boolean>,
    triggerSource: String
) {
    val refusal = when {
        !profileComplete -> "Complete your profile before emergency features can be used."
        !subscriptionActive -> "An active subscription is required before protection and emergency features can be used."
        !safetySettings.value.masterAlertsEnabled -> "Emergency alerts are currently disabled in Settings."
        else -> null
    }
    if (refusal != null) {
        errorMessage.value = refusal
        return
    }

    // Trimmed and uppercased so that " hijacking" still matches SILENT_THREAT_EVENT_TYPES. The SMS
    // call below still receives the raw triggerSource.
    val eventType = triggerSource.trim().uppercase()
    val silentThreat = eventType in SILENT_THREAT_EVENT_TYPES

    // Set only after the refusal checks, so a refused attempt never shows the loading state.
    isLoading.value = true
    errorMessage.value = null

    try {
        // The last known location is read on the IO dispatcher together with the request. Nothing
        // below this runs unless the request returns.
        val response = withContext(Dispatchers.IO) {
            activateEmergencyEventResponse(
                vehicleId = vehicleId,
                eventType = eventType,
                location = getBestLastKnownLocation(context)
            )
        }

        // Taken from the server's answer rather than set to true, so the flag matches what the
        // server holds.
        emergencyActive.value = response.emergencyState.emergencyActive
        // After a silent threat no community SMS goes back to the number set as this device's.
        val thisDeviceNumber = safetySettings.value.doNotSmsThisDeviceNumber.takeIf { silentThreat && it.isNotBlank() }
        EmergencySmsManager.sendEmergencyAlerts(context, profile.value, triggerSource, listOfNotNull(thisDeviceNumber))

        if (silentThreat) {
            // This phone stays quiet: no popup or sound of its own for a while.
            silentThreatPopupSuppressedUntil.value =
                System.currentTimeMillis() + SILENT_THREAT_POPUP_SUPPRESSION_MS
            popupAlert.value = null
            AlertSoundPlayer.stop()
            showSilentPanicOnEmergencyOpen.value = true
            // The location pings need the server's event id, so a response without an event starts
            // none.
            response.event?.id?.let { eventId ->
                SilentThreatLocationPingService.start(context, vehicleId, eventId, eventType)
            }
            // Locking needs both the setting and active device admin rights; either one alone does
            // nothing.
            if (safetySettings.value.lockPhoneAfterSilentThreat && deviceLockAdminActive.value) {
                DeviceLockManager.lockNow(context)
            }
            // Set before the task may be closed below, so the message is in place if the app is
            // opened again.
            errorMessage.value = "Silent alert sent."
            if (safetySettings.value.vibrateAfterSilentAlert) {
                context.getSystemService(Vibrator::class.java)
                    ?.vibrate(VibrationEffect.createOneShot(SILENT_ALERT_VIBRATION_MS, VibrationEffect.DEFAULT_AMPLITUDE))
            }
            // Only an Activity context can be finished; any other context leaves the app open.
            if (safetySettings.value.closeAppAfterSilentThreat) (context as? Activity)?.finishAndRemoveTask()
        } else {
            showSilentPanicOnEmergencyOpen.value = false
            errorMessage.value = response.message ?: "Emergency activated."
            currentScreen.value = AppScreen.EMERGENCY
        }

        // Launched apart from this call, so the finally below clears isLoading without waiting for
        // the alerts.
        scope.launch { refreshAppAlerts(context, appAlertsLoading, appAlertsMessage, appAlerts) }
    } catch (e: Exception) {
        // Any exception in the try lands here, whether it comes from the request, the SMS sending
        // or a later step.
        errorMessage.value = "Failed to activate emergency."
    } finally {
        isLoading.value = false
    }
}
