/*
 * Two PIN screens that share one card, field and message style. PinSetupScreen checks that the two
 * entries match before handing the new PIN to the caller, and offers removal only when a PIN
 * already exists. PinLockScreen hands each attempt to the caller and shows a wrong-PIN note based
 * on its Boolean answer. Neither screen keeps the PIN beyond its text fields; saving, checking and
 * unlocking are left to the caller. Every PIN field keeps digits only and masks them.
 */
package com.lorleren.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lorleren.app.components.GlassCard
import com.lorleren.app.components.LorleRenScaffold

/**
 * Sets the profile lock PIN (entered twice), or changes or removes the one already set.
 */
@Composable
fun PinSetupScreen(
    pinEnabled: Boolean,
    onSavePin: (String) -> Unit,
    onRemovePin: () -> Unit,
    onBack: () -> Unit
) {
    var pin by remember { mutableStateOf("") }
    var confirmPin by remember { mutableStateOf("") }
    // The validation note, where null means none is shown. Only the save button sets it.
    var message by remember { mutableStateOf<String?>(null) }

    LorleRenScaffold(
        title = "Profile Lock",
        subtitle = if (pinEnabled) "Change or remove the PIN that locks Street Sentinel." else "Set a PIN to lock Street Sentinel when it goes to the background."
    ) {
        Spacer(Modifier.height(24.dp))
        PinCard {
            PinField(if (pinEnabled) "New PIN" else "PIN", pin) { pin = it }
            PinField("Confirm PIN", confirmPin) { confirmPin = it }
            message?.let { PinMessage(it) }
            // The checks run in order: an empty PIN first, then a mismatch ("1234" against "1243"
            // gives the mismatch note). Any non-empty matching pair clears the note and is saved,
            // with no minimum length.
            Button(
                onClick = {
                    message = when {
                        pin.isEmpty() -> "Enter a PIN."
                        pin != confirmPin -> "The PINs do not match."
                        else -> null
                    }
                    if (message == null) onSavePin(pin)
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text(if (pinEnabled) "Change PIN" else "Save PIN", fontWeight = FontWeight.Bold) }
            // Removal is offered only when a PIN is already set. It calls onRemovePin without
            // asking for the current or new PIN.
            if (pinEnabled) {
                OutlinedButton(onClick = onRemovePin, modifier = Modifier.fillMaxWidth()) {
                    Text("Remove Profile Lock", color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Bold)
                }
            }
            OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) {
                Text("Back", color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Asks for the profile lock PIN. onSubmit checks it and returns false for a wrong PIN, which is
 * reported here; a right PIN is the caller's to act on.
 */
@Composable
fun PinLockScreen(onSubmit: (String) -> Boolean) {
    var pin by remember { mutableStateOf("") }
    var wrongPin by remember { mutableStateOf(false) }

    LorleRenScaffold(
        title = "Street Sentinel Locked",
        subtitle = "Enter your PIN to continue."
    ) {
        Spacer(Modifier.height(24.dp))
        PinCard {
            // Typing clears the wrong-PIN note, so the note always refers to the latest attempt.
            PinField("PIN", pin) { pin = it; wrongPin = false }
            if (wrongPin) PinMessage("Incorrect PIN. Try again.")
            // The entry is cleared after every attempt, right or wrong. The button is disabled
            // while the field is empty, so onSubmit never receives an empty PIN.
            Button(
                onClick = {
                    wrongPin = !onSubmit(pin)
                    pin = ""
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = pin.isNotEmpty()
            ) { Text("Unlock", fontWeight = FontWeight.Bold) }
        }
    }
}

@Composable
private fun PinCard(content: @Composable () -> Unit) {
    // A full-width glass card whose content is stacked, centred and spaced 10 dp apart.
    GlassCard(Modifier.fillMaxWidth()) {
        Column(
            Modifier.fillMaxWidth().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) { content() }
    }
}

@Composable
private fun PinMessage(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
}

/** Only digits are taken. */
@Composable
private fun PinField(label: String, value: String, onChange: (String) -> Unit) {
    // Non-digits are dropped before the caller sees the value, so pasting "12a3" stores "123". The
    // entry is masked, uses a numeric password keyboard and stays on one line.
    OutlinedTextField(
        value = value,
        onValueChange = { onChange(it.filter(Char::isDigit)) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        colors = glassFieldColors(),
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        singleLine = true,
    )
}
