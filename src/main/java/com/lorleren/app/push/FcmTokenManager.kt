/*
 * Sends this device's Firebase Cloud Messaging token to the backend so pushes can reach the
 * signed-in user. registerCurrentToken reads the stored bearer token and asks FirebaseMessaging
 * for the current token asynchronously. When that succeeds, it posts the token with a device label
 * from an IO coroutine through the Retrofit API service. A failure at either step is only printed;
 * it is not retried or rethrown.
 */
package com.lorleren.app.push

import android.content.Context
import android.os.Build
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.lorleren.app.network.DeviceTokenRegisterRequest
import com.lorleren.app.network.RetrofitClient
import com.lorleren.app.security.LoginSessionStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object FcmTokenManager {

    fun registerCurrentToken(context: Context) {
        val appContext = context.applicationContext
        // With no stored bearer token the call returns at once, so it does nothing before login.
        // Only the application context is used for the lookup.
        val bearerToken = LoginSessionStorage.getBearerToken(appContext) ?: return

        FirebaseMessaging.getInstance().token.addOnCompleteListener { task: Task<String> ->
            if (!task.isSuccessful) {
                println("LorleRen FCM token fetch failed: ${task.exception?.localizedMessage}")
                return@addOnCompleteListener
            }

            val token = task.result.orEmpty().trim()

            // A null result has already become an empty string, so a blank token ends here without
            // any request.
            if (token.isBlank()) return@addOnCompleteListener

            // The Firebase listener does not make the network call itself; a new scope on the IO
            // dispatcher is created for each registration.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    RetrofitClient.apiService.registerDeviceToken(
                        authorization = bearerToken,
                        request = DeviceTokenRegisterRequest(
                            fcmToken = token,
                            platform = "android",
                            appType = "customer",
                            deviceLabel = deviceLabel()
                        )
                    )

                    println("LorleRen FCM token registered.")
                } catch (error: Exception) {
                    println(
                        "LorleRen FCM token register failed: " +
                                "${error.javaClass.simpleName}: ${error.localizedMessage}"
                    )
                }
            }
        }
    }

    /**
     * Builds a label such as "Google Pixel 7" from manufacturer and model, dropping blank parts so
     * no stray space appears. When both are blank it returns "Android device".
     */
    private fun deviceLabel(): String {
        val manufacturer = Build.MANUFACTURER.orEmpty().trim()
        val model = Build.MODEL.orEmpty().trim()

        val pieces = listOf(manufacturer, model).filter { it.isNotBlank() }

        return pieces.joinToString(" ").ifBlank { "Android device" }
    }
}
