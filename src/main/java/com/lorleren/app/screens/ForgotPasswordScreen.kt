/*
 * Builds a Compose password-reset form in two steps: the user asks for a code for an email or
 * phone value, then submits that code with a new password. The screen holds only the typed text
 * and one local error, while loading state and server messages come from the caller through
 * isLoading and message, and both requests leave through callbacks. SignInFrame lays out the
 * scrolling logo-and-card frame, GlassTextField and GlassButton draw each input and action, and
 * glassFieldColors gives every field one white-on-transparent color set. A local mismatch message
 * outranks the caller's message and is cleared on each edit or press, so the caller's message
 * shows again once the user acts.
 */
package com.lorleren.app.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.lorleren.app.R
import com.lorleren.app.components.GlassCard
import com.lorleren.app.ui.theme.PrimaryBlue

@Composable
fun ForgotPasswordScreen(
    isLoading: Boolean,
    message: String?,
    onRequestCode: (String) -> Unit,
    onConfirmReset: (String, String, String, String) -> Unit,
    onBackToLogin: () -> Unit
) {
    // Each input lives in remember, so it survives recomposition but starts empty again if the
    // composable leaves the composition or the activity is recreated.
    var emailOrPhoneInput by remember { mutableStateOf("") }
    var resetCodeInput by remember { mutableStateOf("") }
    var newPasswordInput by remember { mutableStateOf("") }
    var confirmPasswordInput by remember { mutableStateOf("") }
    // Set only by the password mismatch check; null means the caller's message is shown instead.
    var localMessage by remember { mutableStateOf<String?>(null) }
    val fieldColors = glassFieldColors()
    // Example: with localMessage "do not match" and message "Code sent", the mismatch shows; after
    // one keystroke localMessage is null and "Code sent" shows again if the caller still passes
    // it.
    val visibleMessage = localMessage ?: message

    SignInFrame(title = "Reset Password") {
        Spacer(modifier = Modifier.height(8.dp))

        Text(
            text = "Enter your account email or phone number. We will email a 6-digit reset code if an account exists.",
            color = MaterialTheme.colorScheme.onPrimary,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium
        )

        Spacer(modifier = Modifier.height(22.dp))

        GlassTextField(
            label = "Email or phone number",
            value = emailOrPhoneInput,
            onValueChange = {
                emailOrPhoneInput = it
                localMessage = null
            },
            colors = fieldColors,
            keyboardType = KeyboardType.Email,
            imeAction = ImeAction.Next
        )

        Spacer(modifier = Modifier.height(14.dp))

        // Disabled while loading so a second request cannot start mid-flight; the raw input is
        // passed untrimmed, empty text included.
        GlassButton(
            text = "Send Reset Code",
            enabled = !isLoading,
            isLoading = isLoading,
            onClick = {
                localMessage = null
                onRequestCode(emailOrPhoneInput)
            }
        )

        Spacer(modifier = Modifier.height(22.dp))

        Text(
            text = "Already have a code?",
            color = MaterialTheme.colorScheme.onPrimary,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium
        )

        Spacer(modifier = Modifier.height(14.dp))

        GlassTextField(
            label = "6-digit reset code",
            value = resetCodeInput,
            onValueChange = {
                // Only accept up to six digits
                if (it.length <= 6 && it.all(Char::isDigit)) {
                    // The whole new value is rejected rather than trimmed, so pasting "1234567" or
                    // "12a4" leaves the field as it was instead of keeping the first digits.
                    resetCodeInput = it
                    localMessage = null
                }
            },
            colors = fieldColors,
            keyboardType = KeyboardType.NumberPassword,
            imeAction = ImeAction.Next
        )

        Spacer(modifier = Modifier.height(14.dp))

        GlassTextField(
            label = "New password",
            value = newPasswordInput,
            onValueChange = {
                newPasswordInput = it
                localMessage = null
            },
            colors = fieldColors,
            keyboardType = KeyboardType.Password,
            imeAction = ImeAction.Next,
            isPassword = true
        )

        Spacer(modifier = Modifier.height(14.dp))

        GlassTextField(
            label = "Confirm new password",
            value = confirmPasswordInput,
            onValueChange = {
                confirmPasswordInput = it
                localMessage = null
            },
            colors = fieldColors,
            keyboardType = KeyboardType.Password,
            imeAction = ImeAction.Done,
            isPassword = true
        )

        // isNullOrBlank drops the spacer too, so an empty or whitespace message leaves no gap, and
        // it lets visibleMessage be used below as a non-null String.
        if (!visibleMessage.isNullOrBlank()) {
            Spacer(modifier = Modifier.height(14.dp))

            Text(
                text = visibleMessage,
                color = MaterialTheme.colorScheme.onPrimary,
                textAlign = TextAlign.Center
            )
        }

        Spacer(modifier = Modifier.height(22.dp))

        GlassButton(
            text = "Reset Password",
            enabled = !isLoading,
            isLoading = isLoading,
            onClick = {
                localMessage = null

                if (newPasswordInput != confirmPasswordInput) {
                    // The comparison is exact, so "abc" and "abc " count as different, while two
                    // empty fields match and go on to onConfirmReset.
                    localMessage = "New password and confirmation do not match."
                } else {
                    // The confirmation is forwarded even though it equals the new password at this
                    // point, matching the four-String callback shape.
                    onConfirmReset(
                        emailOrPhoneInput,
                        resetCodeInput,
                        newPasswordInput,
                        confirmPasswordInput
                    )
                }
            }
        )

        Spacer(modifier = Modifier.height(14.dp))

        // No isLoading is passed, so this button keeps its label during loading but is dimmed and
        // unclickable through enabled.
        GlassButton(
            text = "Back to Sign In",
            enabled = !isLoading,
            onClick = {
                localMessage = null
                onBackToLogin()
            }
        )
    }
}

/** The frame of the sign-in screens: the logo above a glass card headed by [title]. */
@Composable
internal fun SignInFrame(title: String, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = PrimaryBlue
    ) {
        // The system bar paddings come before verticalScroll, so the scrolling area stays clear of
        // the status and navigation bars, and the 24dp padding after it scrolls with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Spacer(modifier = Modifier.height(18.dp))

            // The logo takes 58% of the column width and Fit keeps its aspect ratio inside that
            // width.
            Image(
                painter = painterResource(id = R.drawable.street_sentinel_logo),
                contentDescription = "Street Sentinel Logo",
                modifier = Modifier.fillMaxWidth(0.58f),
                contentScale = ContentScale.Fit
            )

            Spacer(modifier = Modifier.height(28.dp))

            GlassCard(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    Text(
                        text = title,
                        color = MaterialTheme.colorScheme.onPrimary,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.headlineMedium
                    )

                    // The caller's content runs inside the card's inner Column, so its ColumnScope
                    // receiver is that column and its items stack below the title with no spacing
                    // of their own.
                    content()
                }
            }

            Spacer(modifier = Modifier.height(20.dp))
        }
    }
}

/**
 * Wraps OutlinedTextField as a single-line field with the given keyboard type and IME action,
 * adding a Show/Hide toggle when isPassword is true.
 */
@Composable
internal fun GlassTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    colors: TextFieldColors,
    modifier: Modifier = Modifier.fillMaxWidth(),
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Next,
    isPassword: Boolean = false
) {
    // Visibility is kept per field instance and starts hidden, so each password field toggles on
    // its own; non-password fields never read it.
    var passwordVisible by remember { mutableStateOf(false) }

    // Example: isPassword true and passwordVisible false gives masked dots; pressing Show flips it
    // to true and the plain text appears.
    val visualTransformation = if (isPassword && !passwordVisible) {
        PasswordVisualTransformation()
    } else {
        VisualTransformation.None
    }

    // Only password fields get a trailing slot; null leaves OutlinedTextField with no trailing
    // content at all.
    val trailingIcon: (@Composable () -> Unit)? = if (isPassword) {
        {
            TextButton(
                onClick = { passwordVisible = !passwordVisible },
                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)
            ) {
                Text(
                    text = if (passwordVisible) "Hide" else "Show",
                    color = Color.White
                )
            }
        }
    } else {
        null
    }

    OutlinedTextField(
        modifier = modifier,
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        trailingIcon = trailingIcon,
        visualTransformation = visualTransformation,
        keyboardOptions = KeyboardOptions(
            keyboardType = keyboardType,
            imeAction = imeAction
        ),
        singleLine = true,
        colors = colors
    )
}

/**
 * Draws a full-width 56dp GlassCard that acts as a button, showing a spinner instead of the label
 * while loading.
 */
@Composable
internal fun GlassButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
    isLoading: Boolean = false
) {
    // Opacity follows enabled alone, but clicks need enabled and not loading. Example: enabled
    // true with isLoading true stays fully opaque with a spinner yet ignores taps; this screen
    // passes enabled = !isLoading, so its loading buttons are also dimmed to 0.45.
    GlassCard(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .alpha(if (enabled) 1f else 0.45f)
            .clickable(
                enabled = enabled && !isLoading,
                role = Role.Button,
                onClick = onClick
            )
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 18.dp),
            contentAlignment = Alignment.Center
        ) {
            // The spinner replaces the label outright, so the button text is not shown while
            // loading.
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.height(22.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    strokeWidth = 2.dp
                )
            } else {
                Text(
                    text = text,
                    color = MaterialTheme.colorScheme.onPrimary,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        }
    }
}

/**
 * Called once per ForgotPasswordScreen composition and the result is shared by all four fields
 * there.
 */
@Composable
internal fun glassFieldColors(): TextFieldColors {
    // Disabled colors repeat the unfocused ones, so a disabled field would look the same as an
    // idle enabled one.
    return TextFieldDefaults.colors(
        focusedTextColor = Color.White,
        unfocusedTextColor = Color.White,
        disabledTextColor = Color.White,
        focusedContainerColor = Color.Transparent,
        unfocusedContainerColor = Color.Transparent,
        disabledContainerColor = Color.Transparent,
        cursorColor = Color.White,
        focusedIndicatorColor = Color.White,
        unfocusedIndicatorColor = Color.White.copy(alpha = 0.65f),
        disabledIndicatorColor = Color.White.copy(alpha = 0.65f),
        focusedLabelColor = Color.White,
        unfocusedLabelColor = Color.White.copy(alpha = 0.85f),
        disabledLabelColor = Color.White.copy(alpha = 0.85f)
    )
}
