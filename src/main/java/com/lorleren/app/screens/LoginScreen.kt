/*
 * Collects sign-in or account-creation input and hands it to the caller. loginMode decides which
 * fields and button labels appear, and switching it goes through onLoginModeChange. The caller
 * therefore owns the mode, while this screen owns the typed text. Inputs are held in remember
 * state, so they survive recomposition and a mode switch, and one password field is shared by both
 * modes. Every button is disabled while isLoading.
 */
package com.lorleren.app.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Sign-in and create-account screen, in the SignInFrame it shares with ForgotPasswordScreen. Like
 * it, loading and the server message come from the caller; the inputs live in this composition,
 * and the caller checks them.
 */
@Composable
fun LoginScreen(
    loginMode: LoginMode,
    isLoading: Boolean,
    message: String?,
    onLoginModeChange: (LoginMode) -> Unit,
    onSignIn: (emailOrPhone: String, password: String) -> Unit,
    onCreateAccount: (firstName: String, lastName: String, email: String, phoneNumber: String, password: String) -> Unit,
    onForgotPassword: () -> Unit
) {
    // Sign-in uses its own email-or-phone value, separate from the email and phone typed for a new
    // account, so each mode keeps what was typed in it.
    var emailOrPhoneInput by remember { mutableStateOf("") }
    var firstNameInput by remember { mutableStateOf("") }
    var lastNameInput by remember { mutableStateOf("") }
    var emailInput by remember { mutableStateOf("") }
    var phoneNumberInput by remember { mutableStateOf("") }
    var passwordInput by remember { mutableStateOf("") }
    val fieldColors = glassFieldColors()
    // Any mode other than CREATE_ACCOUNT is treated as sign-in.
    val creatingAccount = loginMode == LoginMode.CREATE_ACCOUNT

    SignInFrame(title = if (creatingAccount) "Create Your Account" else "Welcome Back") {
        Spacer(modifier = Modifier.height(22.dp))

        if (creatingAccount) {
            GlassTextField("First name", firstNameInput, { firstNameInput = it }, fieldColors)
            Spacer(modifier = Modifier.height(14.dp))
            GlassTextField("Last name", lastNameInput, { lastNameInput = it }, fieldColors)
            Spacer(modifier = Modifier.height(14.dp))
            GlassTextField(
                "Email", emailInput, { emailInput = it }, fieldColors,
                keyboardType = KeyboardType.Email
            )
            Spacer(modifier = Modifier.height(14.dp))
            GlassTextField(
                "Phone number", phoneNumberInput, { phoneNumberInput = it }, fieldColors,
                keyboardType = KeyboardType.Phone
            )
        } else {
            GlassTextField(
                "Email or phone number", emailOrPhoneInput, { emailOrPhoneInput = it },
                fieldColors, keyboardType = KeyboardType.Email
            )
        }

        Spacer(modifier = Modifier.height(14.dp))

        // One password value serves both modes, so text typed before switching mode carries over.
        GlassTextField(
            "Password", passwordInput, { passwordInput = it }, fieldColors,
            keyboardType = KeyboardType.Password,
            imeAction = ImeAction.Done,
            isPassword = true
        )

        // The caller's message is shown only when it has non-blank text.
        if (!message.isNullOrBlank()) {
            Spacer(modifier = Modifier.height(14.dp))

            Text(
                text = message,
                color = MaterialTheme.colorScheme.onPrimary,
                textAlign = TextAlign.Center
            )
        }

        Spacer(modifier = Modifier.height(22.dp))

        // Values are passed exactly as typed, untrimmed and unchecked. While loading, the button
        // shows its loading state and cannot be pressed.
        GlassButton(
            text = if (creatingAccount) "Create Account" else "Sign In",
            enabled = !isLoading,
            isLoading = isLoading,
            onClick = {
                if (creatingAccount) {
                    onCreateAccount(firstNameInput, lastNameInput, emailInput, phoneNumberInput, passwordInput)
                } else {
                    onSignIn(emailOrPhoneInput, passwordInput)
                }
            }
        )

        Spacer(modifier = Modifier.height(14.dp))

        // This only asks the caller to flip the mode; the typed values stay in place.
        GlassButton(
            text = if (creatingAccount) "I already have an account" else "Create a new account",
            enabled = !isLoading,
            onClick = {
                onLoginModeChange(if (creatingAccount) LoginMode.SIGN_IN else LoginMode.CREATE_ACCOUNT)
            }
        )

        // The forgot-password link is offered only in sign-in mode.
        if (!creatingAccount) {
            Spacer(modifier = Modifier.height(8.dp))

            TextButton(onClick = onForgotPassword, enabled = !isLoading) {
                Text(text = "Forgot password?", color = Color.White)
            }
        }
    }
}
