/*
 * Shows a screen for choosing and arming one of four protection modes, with a status summary and
 * an optional disarm action. ProtectionModeScreen holds no state: the caller passes the armed
 * flag, the selected mode and the last-change labels, and gets the user's choices back through
 * onArmMode, onDisarm and onBack. The display changes only when the caller recomposes with new
 * values. The status card and the four mode cards are stacked top to bottom inside the scaffold's
 * content, and every glass action button is built by ProtectionGlassButton.
 */
package com.lorleren.app.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.lorleren.app.components.GlassCard
import com.lorleren.app.components.LorleRenScaffold
import com.lorleren.app.settings.ProtectionMode
import com.lorleren.app.settings.ProtectionModeLabels

/**
 * Stateless entry point for the screen. Tapping a mode card never changes what is shown here; the
 * caller must update protectionArmed and selectedMode and recompose.
 */
@Composable
fun ProtectionModeScreen(
    protectionArmed: Boolean,
    selectedMode: ProtectionMode,
    lastChangedAtLabel: String,
    lastChangedSourceLabel: String,
    onArmMode: (ProtectionMode) -> Unit,
    onDisarm: () -> Unit,
    onBack: () -> Unit,
) {
    LorleRenScaffold(
        title = "Choose Protection Mode",
        subtitle = if (protectionArmed) {
            "Currently armed: ${ProtectionModeLabels.shortLabel(selectedMode)}"
        } else {
            "Select how Sentinel should stay ready. Each mode opens tailored alert actions."
        },
    ) {
        Spacer(modifier = Modifier.height(24.dp))

        // Receives the same mode and labels as the subtitle, so both read from one source and
        // cannot disagree.
        CurrentProtectionModeStatusCard(
            protectionArmed = protectionArmed,
            selectedMode = selectedMode,
            lastChangedAtLabel = lastChangedAtLabel,
            lastChangedSourceLabel = lastChangedSourceLabel,
        )

        Spacer(modifier = Modifier.height(14.dp))

        // Each card sends a fixed enum constant. Tapping a card while another mode is armed just
        // calls onArmMode again; this screen does not block or confirm the switch.
        ProtectionModeCard(
            title = "Journey / Travel Mode",
            description = "For road trips, breakdowns, unsafe roadside stops, crash protection, hijacking risk, and vehicle emergencies.",
            buttonText = "Arm Journey Mode",
            onClick = { onArmMode(ProtectionMode.JOURNEY) },
        )

        Spacer(modifier = Modifier.height(14.dp))

        ProtectionModeCard(
            title = "Home Guard Mode",
            description = "For home invasion, home medical emergencies, family panic, and safety while at home.",
            buttonText = "Arm Home Guard",
            onClick = { onArmMode(ProtectionMode.HOME_GUARD) },
        )

        Spacer(modifier = Modifier.height(14.dp))

        ProtectionModeCard(
            title = "Silent Threat Mode",
            description = "Discreet access for hijacking, kidnapping, or home invasion. Silent alerts can close or lock the phone after sending.",
            buttonText = "Arm Silent Threat",
            onClick = { onArmMode(ProtectionMode.SILENT_THREAT) },
        )

        Spacer(modifier = Modifier.height(14.dp))

        ProtectionModeCard(
            title = "Medical Ready Mode",
            description = "Keeps emergency medical QR access ready for responders and provides fast medical alert sending.",
            buttonText = "Arm Medical Ready",
            onClick = { onArmMode(ProtectionMode.MEDICAL_READY) },
        )

        // The disarm button appears only while armed, so onDisarm cannot be reached from the
        // unarmed state.
        if (protectionArmed) {
            Spacer(modifier = Modifier.height(18.dp))

            // ProtectionGlassButton is a ColumnScope extension, so this direct call compiles only
            // because the scaffold's content lambda has a ColumnScope receiver.
            ProtectionGlassButton(
                text = "Disarm Protection Mode",
                onClick = onDisarm,
            )
        }

        Spacer(modifier = Modifier.height(18.dp))

        // Back uses a standard outlined button rather than a glass button, which sets it apart
        // visually from the mode actions.
        OutlinedButton(
            onClick = onBack,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(text = "Back")
        }

        Spacer(modifier = Modifier.height(24.dp))
    }
}

/**
 * Shows the mode label whether or not protection is armed, so an unarmed screen still names the
 * last selected mode. The armed state appears only in the second line of text.
 */
@Composable
private fun CurrentProtectionModeStatusCard(
    protectionArmed: Boolean,
    selectedMode: ProtectionMode,
    lastChangedAtLabel: String,
    lastChangedSourceLabel: String,
) {
    GlassCard(
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "Current Mode: ${ProtectionModeLabels.shortLabel(selectedMode)}",
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onPrimary,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )

            Spacer(modifier = Modifier.height(8.dp))

            Text(
                text = if (protectionArmed) {
                    "Protection is armed"
                } else {
                    "Protection is not armed"
                },
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onPrimary,
                textAlign = TextAlign.Center,
            )

            Spacer(modifier = Modifier.height(6.dp))

            // Blank labels fall back to defaults: with both labels empty, the line reads "Changed
            // from: App • Last changed: Not changed yet". ifBlank also replaces labels made only
            // of whitespace.
            Text(
                text = "Changed from: ${lastChangedSourceLabel.ifBlank { "App" }} • Last changed: ${lastChangedAtLabel.ifBlank { "Not changed yet" }}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.84f),
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * One mode option: a title, a description and a single full-width action button, all centred
 * inside a glass card.
 */
@Composable
private fun ProtectionModeCard(
    title: String,
    description: String,
    buttonText: String,
    onClick: () -> Unit,
) {
    GlassCard(
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onPrimary,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )

            Spacer(modifier = Modifier.height(8.dp))

            Text(
                text = description,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onPrimary,
                textAlign = TextAlign.Center,
            )

            Spacer(modifier = Modifier.height(14.dp))

            // Called inside a Column, which gives the ColumnScope receiver that
            // ProtectionGlassButton requires.
            ProtectionGlassButton(
                text = buttonText,
                onClick = onClick,
            )
        }
    }
}

/**
 * Makes a GlassCard act as a button. The ColumnScope receiver is not used in the body; it only
 * limits where the button can be called. Every caller in this file uses the default enabled =
 * true.
 */
@Composable
private fun ColumnScope.ProtectionGlassButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    // Disabled buttons drop to 45% opacity. For example, enabled = false gives an alpha of 0.45,
    // while the default gives 1.
    val contentAlpha = if (enabled) 1f else 0.45f

    // The height is fixed at 54dp so every action button has the same size. Passing enabled to
    // clickable makes a disabled button ignore taps, not just look faded. Role.Button lets
    // accessibility services announce it as a button.
    GlassCard(
        modifier = Modifier
            .fillMaxWidth()
            .height(54.dp)
            .alpha(contentAlpha)
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            ),
    ) {
        // The Box fills the fixed-height card and centres the label on both axes. The 18dp
        // horizontal padding keeps long labels off the card's edges.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 18.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = text,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onPrimary,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
        }
    }
}
