/*
 * Drives the crash countdown from state the caller owns. The caller holds secondsLeft and
 * countdownRunning, and this screen only schedules the next tick and reports when the count
 * reaches zero. Each change of secondsLeft relaunches the effect, so the count advances only if
 * onTick lowers secondsLeft. Stopping the count or leaving the screen cancels a pending tick. The
 * card shows the number and a status line, and the single red button acts as a cancel while
 * counting and as a way home afterwards.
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorleren.app.components.GlassCard
import com.lorleren.app.components.LorleRenScaffold
import com.lorleren.app.ui.theme.EmergencyRed
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The crash countdown: while countdownRunning it calls onTick once a second and onFinished when
 * secondsLeft reaches zero; "I'm OK" calls onCancel. Once the count has stopped (the alert is being
 * sent or was refused) it shows errorMessage and a way back home.
 */
@Composable
fun CrashCountdownScreen(
    secondsLeft: Int,
    countdownRunning: Boolean,
    isLoading: Boolean,
    errorMessage: String?,
    onTick: () -> Unit,
    onFinished: () -> Unit,
    onCancel: () -> Unit
) {
    // Keyed on both values: a change to either cancels the running effect and starts a new one, so
    // at most one tick is ever pending. For example, at 3 a tick fires after a second and the
    // caller sets 2, and so on down to 0, when the effect calls onFinished at once.
    LaunchedEffect(countdownRunning, secondsLeft) {
        // With the count stopped, nothing is scheduled. A delay already in flight is cancelled
        // along with the old effect, so onTick is not called.
        if (!countdownRunning) return@LaunchedEffect
        // Using <= 0 rather than == 0 means a count started at zero or below finishes at once
        // instead of ticking.
        if (secondsLeft <= 0) {
            onFinished()
            return@LaunchedEffect
        }
        // Waits on the main looper's clock (Dispatchers.Main), not on a background timer thread.
        withContext(Dispatchers.Main) { delay(1000) }
        onTick()
    }

    LorleRenScaffold(
        title = "Possible Crash Detected",
        subtitle = "A crash alert will be sent to your contacts unless you cancel."
    ) {
        Spacer(Modifier.height(22.dp))

        GlassCard(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = secondsLeft.toString(),
                    color = MaterialTheme.colorScheme.onPrimary,
                    fontWeight = FontWeight.Bold,
                    fontSize = 72.sp
                )
                Text(
                    text = when {
                        // The loading text takes priority over the running text, and the error
                        // message is shown only once the count has stopped.
                        isLoading -> "Sending crash alert..."
                        countdownRunning -> "Seconds until the crash alert is sent"
                        else -> errorMessage ?: "Countdown stopped."
                    },
                    color = MaterialTheme.colorScheme.onPrimary,
                    style = MaterialTheme.typography.titleMedium,
                    textAlign = TextAlign.Center
                )
            }
        }

        Spacer(Modifier.height(22.dp))

        // Both labels call the same onCancel, and the caller decides whether it cancels the alert
        // or goes home. The button is disabled while the alert is being sent.
        Button(
            onClick = onCancel,
            enabled = !isLoading,
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp),
            shape = RoundedCornerShape(18.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = EmergencyRed,
                contentColor = MaterialTheme.colorScheme.onPrimary
            )
        ) {
            Text(
                text = if (countdownRunning) "I'm OK - Cancel Alert" else "Back to Home",
                fontWeight = FontWeight.Bold
            )
        }

        Spacer(Modifier.height(24.dp))
    }
}
