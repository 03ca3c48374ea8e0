/*
 * Draws a developer test screen that shows live crash-detection readings and offers buttons to
 * drive the monitoring, crash, emergency and SMS test flows. Every reading and most actions come
 * in from the caller as plain values and callbacks, so the screen keeps no state of its own beyond
 * its scroll position and two remembered lambdas. New readings appear only when the caller calls
 * it again with new values, which redraws the readout card. The two service buttons skip the
 * callbacks and start or stop CrashDetectionService directly through the Android context.
 */
package com.lorleren.app.screens

import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.lorleren.app.R
import com.lorleren.app.components.GlassCard
import com.lorleren.app.crash.CrashDetectionService
import com.lorleren.app.ui.theme.PrimaryBlue

/**
 * Stateless composable: each flag, reading and message is shown as passed, and each button only
 * calls its matching callback, so the caller decides what a press changes.
 */
@Composable
fun DeveloperScreen(
    isMonitoring: Boolean,
    stateLabel: String,
    impactValue: Float,
    rotationValue: Float,
    speedKmh: Float,
    crashScore: Int,
    onStartMonitoring: () -> Unit,
    onStopMonitoring: () -> Unit,
    onBack: () -> Unit,
    onSimulateCrash: () -> Unit,
    onActivateEmergency: () -> Unit,
    onDeactivateEmergency: () -> Unit,
    smsTestMessage: String?,
    onSendTestSms: () -> Unit
) {
    // The context read here is the key for the two remembered service lambdas below, so they are
    // rebuilt only when the context changes.
    val context = LocalContext.current

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = PrimaryBlue
    ) {
        // System-bar padding comes before verticalScroll, so the insets stay fixed while the
        // content scrolls, and the 24dp padding comes after it, so that margin scrolls with the
        // content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            Spacer(modifier = Modifier.height(20.dp))

            // The logo takes 56% of the width left after padding: on a 360dp-wide screen, 360 - 48
            // = 312dp, so the logo is about 175dp wide, with its height following its aspect ratio
            // under ContentScale.Fit.
            Image(
                painter = painterResource(id = R.drawable.street_sentinel_logo),
                contentDescription = "Street Sentinel Logo",
                modifier = Modifier.fillMaxWidth(0.56f),
                contentScale = ContentScale.Fit
            )

            Spacer(modifier = Modifier.height(24.dp))

            GlassCard(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "Developer Test Mode",
                        color = MaterialTheme.colorScheme.onPrimary,
                        style = MaterialTheme.typography.headlineMedium
                    )

                    Spacer(modifier = Modifier.height(10.dp))

                    Text(
                        text = "Use this screen to test crash and emergency flows safely.",
                        color = MaterialTheme.colorScheme.onPrimary,
                        style = MaterialTheme.typography.bodyMedium
                    )

                    Spacer(modifier = Modifier.height(22.dp))

                    // Only the boolean flag is shown here; this screen does not check it against
                    // the service buttons further down.
                    Text(
                        text = "Monitoring: ${if (isMonitoring) "ON" else "OFF"}",
                        color = MaterialTheme.colorScheme.onPrimary
                    )

                    Text(
                        text = "State: $stateLabel",
                        color = MaterialTheme.colorScheme.onPrimary
                    )

                    // String.format with "%.2f" rounds to two decimals in the default locale, so
                    // 9.8166 shows as "9.82", and some locales use a comma as the decimal
                    // separator.
                    Text(
                        text = "Impact: ${"%.2f".format(impactValue)}",
                        color = MaterialTheme.colorScheme.onPrimary
                    )

                    Text(
                        text = "Rotation: ${"%.2f".format(rotationValue)}",
                        color = MaterialTheme.colorScheme.onPrimary
                    )

                    // Speed is shown with the km/h unit as given; no conversion happens here.
                    Text(
                        text = "Speed: ${"%.2f".format(speedKmh)} km/h",
                        color = MaterialTheme.colorScheme.onPrimary
                    )

                    Text(
                        text = "Crash Score: $crashScore",
                        color = MaterialTheme.colorScheme.onPrimary
                    )

                }
            }

            Spacer(modifier = Modifier.height(24.dp))

            GlassCard(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Start and Stop Monitoring are always shown and enabled, whatever
                    // isMonitoring holds, so pressing one twice calls its callback twice.
                    Button(
                        onClick = onStartMonitoring,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Start Monitoring")
                    }

                    Spacer(modifier = Modifier.height(14.dp))

                    OutlinedButton(
                        onClick = onStopMonitoring,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Stop Monitoring")
                    }

                    Spacer(modifier = Modifier.height(14.dp))

                    // Simulate Crash and the emergency buttons only call their callbacks; no crash
                    // readings are changed on this screen.
                    Button(
                        onClick = onSimulateCrash,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Simulate Crash")
                    }

                    Spacer(modifier = Modifier.height(14.dp))

                    Button(
                        onClick = onActivateEmergency,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Activate Emergency")
                    }

                    Spacer(modifier = Modifier.height(14.dp))

                    Button(
                        onClick = onSendTestSms,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Send Test SMS")
                    }

                    // isNullOrBlank hides the message for null, empty and whitespace-only text,
                    // and the smart cast lets Text take smsTestMessage as a non-null String.
                    if (!smsTestMessage.isNullOrBlank()) {
                        // The spacer sits inside the check, so no extra gap appears under Send
                        // Test SMS when there is no message.
                        Spacer(modifier = Modifier.height(12.dp))
                        Text(
                            text = smsTestMessage,
                            color = MaterialTheme.colorScheme.onPrimary
                        )
                    }

                    Spacer(modifier = Modifier.height(14.dp))

                    OutlinedButton(
                        onClick = onDeactivateEmergency,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Deactivate Emergency")
                    }

                    Spacer(modifier = Modifier.height(20.dp))

                    Divider()

                    Spacer(modifier = Modifier.height(20.dp))

                    // remember keeps one lambda instance across recompositions, so the button gets
                    // the same onClick each time, while a fresh Intent is still built on every
                    // press.
                    val onStartService: () -> Unit = remember(context) {
                        {
                            val intent = Intent(
                                context,
                                CrashDetectionService::class.java
                            )
                            // On Android, a service started with startForegroundService must call
                            // startForeground within the platform's time limit, or the system
                            // treats it as a failure.
                            context.startForegroundService(intent)
                        }
                    }

                    Button(
                        onClick = onStartService,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Start Crash Service")
                    }

                    Spacer(modifier = Modifier.height(14.dp))

                    val onStopService: () -> Unit = remember(context) {
                        {
                            val intent = Intent(
                                context,
                                CrashDetectionService::class.java
                            )
                            // stopService only asks the system to stop the service; its boolean
                            // result, false when nothing was running, is ignored here.
                            context.stopService(intent)
                        }
                    }

                    OutlinedButton(
                        onClick = onStopService,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Stop Crash Service")
                    }

                    Spacer(modifier = Modifier.height(14.dp))

                    // Back only calls onBack and does not stop monitoring or the crash service, so
                    // both keep running after leaving if they were started.
                    OutlinedButton(
                        onClick = onBack,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Back")
                    }
                }
            }

            // The trailing spacer leaves room under the last card when the content is scrolled to
            // the bottom.
            Spacer(modifier = Modifier.height(20.dp))
        }
    }
}
