/*
 * Shows one received alert as a full-screen card. The title comes from the alert's own title or
 * type, followed by one centred line for each detail the alert actually carries, then the caller's
 * status message. Below the card, Mark as Read appears only for an unread alert with an id, while
 * Open Active Alerts and Close are always enabled. Every action goes back to the caller through
 * callbacks, and the screen keeps no state. With a null alert it shows only the placeholder title
 * and the two navigation buttons.
 */
package com.lorleren.app.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lorleren.app.components.GlassCard
import com.lorleren.app.components.LorleRenScaffold
import com.lorleren.app.network.AppAlertDelivery
import com.lorleren.app.ui.theme.EmergencyRed

/**
 * A newly received alert: its type, message, who it came through and where. Mark as read is
 * offered while it is unread and has an id.
 */
@Composable
fun AlertPopupScreen(
    alert: AppAlertDelivery?,
    isLoading: Boolean,
    message: String?,
    onOpenActiveAlerts: () -> Unit,
    onMarkRead: (Int) -> Unit,
    onClose: () -> Unit
) {
    LorleRenScaffold(
        title = "New Street Sentinel Alert",
        subtitle = alert?.readableAlertType?.uppercase()
    ) {
        Spacer(Modifier.height(22.dp))

        GlassCard(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(18.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = alert?.title ?: alert?.readableAlertType ?: "No alert to show.",
                    color = MaterialTheme.colorScheme.onPrimary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge,
                    textAlign = TextAlign.Center
                )
                if (alert != null) {
                    Spacer(Modifier.height(8.dp))
                    PopupLine(alert.message ?: "Street Sentinel alert received.")
                    PopupLine("Type: ${alert.readableAlertType}")
                    PopupLine("Severity: ${alert.readableSeverity}")
                    PopupLine("Status: ${alert.readableStatus}")
                    // Who it came through: the group for a community watch alert, else the role.
                    val from = alert.groupName?.takeIf { it.isNotBlank() }
                        ?: alert.recipientRole?.takeIf { it.isNotBlank() }?.replace("_", " ")
                    // A blank group name counts as absent, so the role is tried next, with
                    // underscores turned into spaces ("a_b" shows as "a b"). When neither is
                    // present, the From line is omitted.
                    from?.let { PopupLine("From: $it") }
                    alert.vehicleId?.takeIf { it.isNotBlank() }?.let { PopupLine("Vehicle / Profile ID: $it") }
                    // The location is shown only when both coordinates are present, printed raw as
                    // "latitude, longitude".
                    if (alert.latitude != null && alert.longitude != null) {
                        PopupLine("Location: ${alert.latitude}, ${alert.longitude}")
                    }
                }
                if (!message.isNullOrBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(text = message, color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Bold)
                }
            }
        }

        Spacer(Modifier.height(18.dp))

        val alertId = alert?.id
        // A non-null alertId also proves that alert is non-null here. Status is compared ignoring
        // case, so "UNREAD" or "Unread" both offer the button. While loading, the button is
        // disabled rather than hidden.
        if (alertId != null && alert.status.equals("unread", ignoreCase = true)) {
            PopupButton("Mark as Read - Stop Tone", !isLoading, EmergencyRed) { onMarkRead(alertId) }
        }
        PopupButton("Open Active Alerts", true, Color.White.copy(alpha = 0.18f), onOpenActiveAlerts)
        PopupButton("Close", true, Color.White.copy(alpha = 0.18f), onClose)

        Spacer(Modifier.height(12.dp))
    }
}

/**
 * Draws one centred detail line with 6 dp of space above it.
 */
@Composable
private fun PopupLine(text: String) {
    Spacer(Modifier.height(6.dp))
    Text(text = text, color = MaterialTheme.colorScheme.onPrimary, textAlign = TextAlign.Center)
}

/**
 * Draws a full-width 56 dp button in the given fill colour, followed by 12 dp of space so that
 * stacked buttons are evenly spaced.
 */
@Composable
private fun PopupButton(text: String, enabled: Boolean, containerColor: Color, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp),
        shape = RoundedCornerShape(18.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor,
            contentColor = MaterialTheme.colorScheme.onPrimary
        )
    ) {
        Text(text = text, fontWeight = FontWeight.Bold)
    }
    Spacer(Modifier.height(12.dp))
}
