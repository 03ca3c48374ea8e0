/*
 * Sends the user's alert-preference flags to a backend endpoint as a fire-and-forget JSON POST.
 * syncFromSafetySettings starts its own IO coroutine, reads a bearer token from
 * LoginSessionStorage, fills the body from buildPayload, writes it, reads the response, and logs
 * only the status code. Nothing is returned to the caller. A missing token ends the sync without
 * any request, and every other failure only prints a line.
 */
package com.lorleren.app.settings

import android.content.Context
import com.lorleren.app.security.LoginSessionStorage
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

object AlertPreferencesBackendSync {
    /**
     * The getter re-reads the system property on each access, so setting "lorleren.backend.url" at
     * runtime redirects later syncs; without it the fixed default host is used.
     */
    private val BASE_URL get() = System.getProperty("lorleren.backend.url") ?: "https://api.alerts-backend.example"
    private const val CONNECT_TIMEOUT_MS = 12000
    private const val READ_TIMEOUT_MS = 20000

    fun syncFromSafetySettings(context: Context, settings: SafetySettings) {
        val appContext = context.applicationContext
        // Each call creates a new scope that no lifecycle owns, so the request outlives the
        // calling screen; two quick calls run independently and may reach the server in either
        // order.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                // With no stored token the coroutine stops here, before any connection is opened
                // and without logging.
                val bearerToken = LoginSessionStorage.getBearerToken(appContext) ?: return@launch
                val connection = (URL("$BASE_URL/api/alert-preferences").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Accept", "application/json")
                    // getBearerToken has already put the "Bearer " scheme before the stored token.
                    setRequestProperty("Authorization", bearerToken)
                    doOutput = true
                    connectTimeout = CONNECT_TIMEOUT_MS
                    readTimeout = READ_TIMEOUT_MS
                }

                // The payload is built inside the coroutine, so the settings fields are read on
                // the IO thread after launch rather than at the moment of the call.
                val body = buildPayload(settings).toString()
                try {
                    // Writing to outputStream is what connects and sends the request; use closes
                    // the writer and the underlying stream even if the write throws.
                    OutputStreamWriter(connection.outputStream).use { writer ->
                        writer.write(body)
                        writer.flush()
                    }

                    val responseCode = connection.responseCode
                    // Non-2xx responses carry their body on errorStream, which can be null, hence
                    // the safe call below; the text is read and thrown away, and only the code is
                    // logged.
                    val responseStream = if (responseCode in 200..299) connection.inputStream else connection.errorStream
                    responseStream?.use { stream ->
                        stream.bufferedReader().use { reader -> reader.readText() }
                    }

                    println("LorleRen alert preference sync: HTTP $responseCode")
                } finally {
                    // In finally so the connection is released whether the write, the response
                    // read or the timeouts (12 s connect, 20 s read) throw.
                    connection.disconnect()
                }
            } catch (throwable: Throwable) {
                // Catching Throwable means no failure escapes the launched coroutine; the only
                // trace is this printed line.
                println("LorleRen alert preference sync error: ${throwable.javaClass.simpleName}: ${throwable.localizedMessage}")
            }
        }
    }

    // Each flag is sent under both a camelCase and a snake_case key.
    private fun buildPayload(settings: SafetySettings): JSONObject {
        // Nine flags give eighteen boolean entries, with each pair always holding the same value.
        return JSONObject().apply {
            put("receivePushAlerts", settings.receivePushAlerts)
            put("receiveLoudAlerts", settings.receiveLoudAlerts)
            put("receiveFamilyAlerts", settings.receiveFamilyAlerts)
            put("receiveCommunityAlerts", settings.receiveCommunityAlerts)
            put("receiveSilentThreatAlerts", settings.receiveSilentThreatAlerts)
            put("receiveBreakdownAlerts", settings.receiveBreakdownAlerts)
            put("receiveCrashAlerts", settings.receiveCrashAlerts)
            put("receiveMedicalAlerts", settings.receiveMedicalAlerts)
            put("receiveSmsAlerts", settings.receiveSmsAlerts)

            put("receive_push_alerts", settings.receivePushAlerts)
            put("receive_loud_alerts", settings.receiveLoudAlerts)
            put("receive_family_alerts", settings.receiveFamilyAlerts)
            put("receive_community_alerts", settings.receiveCommunityAlerts)
            put("receive_silent_threat_alerts", settings.receiveSilentThreatAlerts)
            put("receive_breakdown_alerts", settings.receiveBreakdownAlerts)
            put("receive_crash_alerts", settings.receiveCrashAlerts)
            put("receive_medical_alerts", settings.receiveMedicalAlerts)
            put("receive_sms_alerts", settings.receiveSmsAlerts)
        }
    }
}
