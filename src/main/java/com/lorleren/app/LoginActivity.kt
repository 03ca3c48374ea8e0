/*
 * Signs a user in, creates an account or resets a password, switching between the login form and
 * the reset form on one Compose state field. Every server call goes through request, which clears
 * the message, raises the loading flag, runs the call on the IO dispatcher and puts onReply's
 * text, or an error text, into message. authenticate builds on request for sign-in and
 * registration: on a reply with a token it stores the session, registers the push token, opens
 * MainActivity and finishes. The input checks run before any call, so blank fields only set a
 * message.
 */
package com.lorleren.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.gson.JsonParser
import com.lorleren.app.network.AuthResponse
import com.lorleren.app.network.LoginRequest
import com.lorleren.app.network.PasswordResetConfirmRequest
import com.lorleren.app.network.PasswordResetRequest
import com.lorleren.app.network.RegisterRequest
import com.lorleren.app.network.RetrofitClient
import com.lorleren.app.push.FcmTokenManager
import com.lorleren.app.screens.ForgotPasswordScreen
import com.lorleren.app.screens.LoginMode
import com.lorleren.app.screens.LoginScreen
import com.lorleren.app.security.LoginSessionStorage
import com.lorleren.app.ui.theme.LorleRenTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * Sign in, create an account, or reset a forgotten password.
 */
class LoginActivity : ComponentActivity() {

    /**
     * Main.immediate keeps every write to the Compose state below on the main thread, and the
     * SupervisorJob stops one failed request from cancelling the scope for later ones.
     */
    private val activityScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * These four fields are Compose state, so each assignment, including the ones made inside
     * request's coroutine, recomposes the content set in onCreate.
     */
    private var screen by mutableStateOf(LoginActivityScreen.LOGIN)
    private var loginMode by mutableStateOf(LoginMode.SIGN_IN)
    private var isLoading by mutableStateOf(false)
    private var message by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        setContent {
            LorleRenTheme {
                // Switching screens clears message but keeps loginMode, so coming back from the
                // reset form shows the same sign-in or create-account tab.
                when (screen) {
                    LoginActivityScreen.LOGIN -> LoginScreen(
                        loginMode = loginMode,
                        isLoading = isLoading,
                        message = message,
                        onLoginModeChange = {
                            loginMode = it
                            message = null
                        },
                        onSignIn = ::signIn,
                        onCreateAccount = ::createAccount,
                        onForgotPassword = {
                            message = null
                            screen = LoginActivityScreen.FORGOT_PASSWORD
                        }
                    )
                    LoginActivityScreen.FORGOT_PASSWORD -> ForgotPasswordScreen(
                        isLoading = isLoading,
                        message = message,
                        onRequestCode = ::requestResetCode,
                        onConfirmReset = { emailOrPhone, code, newPassword, _ ->
                            confirmReset(emailOrPhone, code, newPassword)
                        },
                        onBackToLogin = {
                            message = null
                            screen = LoginActivityScreen.LOGIN
                        }
                    )
                }
            }
        }
    }

    override fun onDestroy() {
        // Cancelling here stops any call still running, so its reply can no longer write into this
        // activity's state once it is gone.
        activityScope.cancel()
        super.onDestroy()
    }

    private fun signIn(emailOrPhone: String, password: String) {
        // The password is checked with isBlank but sent untrimmed; only the identifier is trimmed.
        if (emailOrPhone.isBlank() || password.isBlank()) {
            message = "Enter your email or phone number and your password."
            return
        }
        authenticate("Sign in failed.") {
            RetrofitClient.apiService.loginAccount(LoginRequest(emailOrPhone.trim(), password))
        }
    }

    private fun createAccount(
        firstName: String,
        lastName: String,
        email: String,
        phoneNumber: String,
        password: String
    ) {
        // The request needs only the password; an email or a phone number identifies the account.
        if ((email.isBlank() && phoneNumber.isBlank()) || password.isBlank()) {
            message = "Enter an email or phone number and a password."
            return
        }
        // Blank optional fields become null after trimming, so a name of "  " is left out of the
        // request rather than sent as spaces.
        authenticate("Account could not be created.") {
            RetrofitClient.apiService.registerAccount(
                RegisterRequest(
                    email = email.trim().ifBlank { null },
                    phoneNumber = phoneNumber.trim().ifBlank { null },
                    password = password,
                    firstName = firstName.trim().ifBlank { null },
                    lastName = lastName.trim().ifBlank { null }
                )
            )
        }
    }

    /**
     * Only a successful reply with a token saves the session and leaves this activity, anything
     * else shows a message and stays.
     */
    private fun authenticate(failureMessage: String, call: suspend () -> AuthResponse) =
        request(failureMessage, call) { response ->
            val token = response.token.orEmpty().trim()
            // Both success and a non-blank token are needed; success with a token of only spaces
            // still falls through to the message branch. Returning null clears the message, since
            // the activity is finishing.
            if (response.success && token.isNotBlank()) {
                LoginSessionStorage.saveSession(this@LoginActivity, token, response.account)
                FcmTokenManager.registerCurrentToken(this@LoginActivity)
                startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                finish()
                null
            } else {
                // A server message of "" or spaces counts as none, so the caller's failureMessage
                // is shown, for example "Sign in failed.".
                response.message?.ifBlank { null } ?: failureMessage
            }
        }

    private fun requestResetCode(emailOrPhone: String) {
        if (emailOrPhone.isBlank()) {
            message = "Enter your account email or phone number."
            return
        }
        request("Reset code could not be sent.", {
            RetrofitClient.apiService.requestPasswordReset(PasswordResetRequest(emailOrPhone.trim()))
        }) { response ->
            response.message?.ifBlank { null }
                ?: if (response.success) "Reset code sent." else "Reset code could not be sent."
        }
    }

    private fun confirmReset(emailOrPhone: String, code: String, newPassword: String) {
        if (emailOrPhone.isBlank() || code.isBlank() || newPassword.isBlank()) {
            message = "Enter your email or phone number, the reset code and a new password."
            return
        }
        request("Password could not be reset.", {
            RetrofitClient.apiService.confirmPasswordReset(
                PasswordResetConfirmRequest(emailOrPhone.trim(), code.trim(), newPassword)
            )
        }) { response ->
            if (response.success) {
                "Password reset. Go back to sign in with your new password."
            } else {
                response.message?.ifBlank { null } ?: "Password could not be reset."
            }
        }
    }

    /**
     * Runs the call off the main thread with the loading flag set; the text onReply makes of the
     * reply, or the failure's, becomes the message.
     */
    private fun <T> request(failureMessage: String, call: suspend () -> T, onReply: (T) -> String?) {
        // These writes happen synchronously before the launch, so the form sees the loading flag
        // and the cleared message at once.
        message = null
        isLoading = true
        activityScope.launch {
            try {
                // Only call runs on IO; onReply runs back on the main dispatcher, which
                // authenticate needs for startActivity and finish.
                message = onReply(withContext(Dispatchers.IO) { call() })
            } catch (error: Exception) {
                message = errorMessage(error, failureMessage)
            } finally {
                isLoading = false
            }
        }
    }

    /**
     * With no server message, a fallback of "Sign in failed." becomes "Sign in failed. Check your
     * connection and try again.".
     */
    private fun errorMessage(error: Exception, fallback: String): String =
        serverErrorMessage(error) ?: "$fallback Check your connection and try again."
}

/**
 * An error reply's own "message", when its body carries one.
 */
internal fun serverErrorMessage(error: Exception): String? = (error as? HttpException)?.let { httpError ->
    runCatching {
        // runCatching turns an empty body, a body that is not a JSON object, or a message that is
        // not a string into null; the error body can be read only once, so this is its only
        // reader.
        JsonParser.parseString(httpError.response()?.errorBody()?.string().orEmpty())
            .asJsonObject.get("message")?.asString
    }.getOrNull()
}?.ifBlank { null }
