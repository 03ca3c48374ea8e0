package com.lorleren.app

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lorleren.app.network.AppAlertDelivery
import com.lorleren.app.security.LoginSessionStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads this account's active alerts off the main thread into the given holders; a failure leaves
 * the list as it was and shows a message, never throws.
 */
suspend fun refreshAppAlerts(
    context: Context,
    appAlertsLoading: MutableState<Boolean>,
    appAlertsMessage: MutableState<String?>,
    appAlerts: MutableState<List<AppAlertDelivery>>
) {
    // Without a token, neither the loading flag nor the list is touched.
    val bearerToken = LoginSessionStorage.getBearerToken(context)
    if (bearerToken == null) {
        appAlertsMessage.value = "Please sign in to see your alerts."
        return
    }

    appAlertsLoading.value = true
    try {
        val response = withContext(Dispatchers.IO) { fetchActiveAppAlerts(bearerToken) }
        appAlerts.value = response.alerts
        // The message is cleared only after a successful load.
        appAlertsMessage.value = null
    } catch (e: Exception) {
        // The list keeps its previous alerts, so a failed refresh does not empty the screen.
        appAlertsMessage.value = "Failed to load active alerts."
    } finally {
        appAlertsLoading.value = false
    }
}
