package com.lorleren.app

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lorleren.app.alerts.AlertSoundPlayer
import com.lorleren.app.network.AppAlertDelivery
import com.lorleren.app.settings.SafetySettings

/** The loud tone of a still unread alert repeats no sooner than this. */
private const val ALERT_TONE_REPEAT_MS = 5 * 60 * 1000L

/**
 * Called with the active alerts after every refresh: the newest unread alert not shown before
 * becomes popupAlert and opens ALERT_POPUP, and the loud tone plays (if the settings allow it) for
 * a new alert, or again once the last tone is ALERT_TONE_REPEAT_MS old while an alert stays
 * unread. Nothing shows or sounds while this phone's silent-threat suppression is in force, nor
 * over the PIN lock or the crash countdown (it shows after them, on a later call).
 */
fun showNewAppAlertPopup(
    context: Context,
    alerts: List<AppAlertDelivery>,
    safetySettings: SafetySettings,
    currentScreen: MutableState<AppScreen>,
    popupAlert: MutableState<AppAlertDelivery?>,
    lastPopupAlertId: MutableState<Int?>,
    lastAudibleAlertId: MutableState<Int?>,
    lastAudibleAlertSoundAtMs: MutableState<Long>,
    silentThreatPopupSuppressedUntil: MutableState<Long>
) {
    val now = System.currentTimeMillis()
    // Returning before lastPopupAlertId changes lets the same alert still pop up on a later call
    // once the suppression ends.
    if (now < silentThreatPopupSuppressedUntil.value) return
    if (currentScreen.value == AppScreen.PIN_LOCK || currentScreen.value == AppScreen.CRASH_COUNTDOWN) return

    // Alerts without an id are skipped. The status match ignores case, so "Unread" counts. The
    // highest id is taken as the newest.
    val alert = alerts.filter { it.id != null && it.status.equals("unread", ignoreCase = true) }
        .maxByOrNull { it.id!! } ?: return
    val alertId = alert.id!!

    // Ids grow, so only an alert newer than the last one shown is new; an older one still unread
    // (the newest was read) does not pop up again.
    val isNew = alertId > (lastPopupAlertId.value ?: Int.MIN_VALUE)
    if (isNew) {
        lastPopupAlertId.value = alertId
        popupAlert.value = alert
        currentScreen.value = AppScreen.ALERT_POPUP
    }

    // ALERT_TONE_REPEAT_MS is 300,000 ms. With a tone at 0 and the alert still unread, a call at
    // 299,999 stays quiet and one at 300,000 sounds again.
    val soundDue = isNew || now - lastAudibleAlertSoundAtMs.value >= ALERT_TONE_REPEAT_MS
    if (safetySettings.appPopupLoudAlertsEnabled && soundDue) {
        lastAudibleAlertId.value = alertId
        // The timestamp moves only when the tone actually plays, so turning the setting on makes
        // an overdue repeat sound at once.
        lastAudibleAlertSoundAtMs.value = now
        AlertSoundPlayer.playLoudAlert(context)
    }
}
