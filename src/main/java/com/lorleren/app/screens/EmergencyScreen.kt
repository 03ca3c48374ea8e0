/*
 * Shows the full-screen emergency view: a QR code built from the vehicle ID, an alert picker whose
 * options depend on the protection mode, a detail panel for the chosen alert, and an optional
 * silent panic panel. EmergencyScreen holds all screen state (chosen alert, whether the silent
 * panel is showing, recent tap times). The private panels only change that state through
 * callbacks. Sending goes back to the caller through onEmergencyEventSelected with the chosen
 * alert's event type string. The QR bitmap comes from generateQrCode fed by emergencyQrContent and
 * is cached per content string.
 */
package com.lorleren.app.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.lorleren.app.R
import com.lorleren.app.components.GlassCard
import com.lorleren.app.settings.ProtectionMode

/**
 * The screen moves between two views in the same column. When selectedAlert is null it shows the
 * mode's alert list, and otherwise it shows that alert's detail panel. Picking an alert from
 * either the mode panel or the silent panic panel sets selectedAlert. Back clears it. Loading,
 * error text and emergency state are owned by the caller, and this composable only shows them and
 * disables buttons while isLoading is true.
 */
@Composable
fun EmergencyScreen(vehicleId: String, emergencyActive: Boolean, showSilentPanicOnOpen: Boolean, hiddenTapTriggerEnabled: Boolean, isLoading: Boolean, errorMessage: String?, protectionMode: ProtectionMode = ProtectionMode.JOURNEY, masterAlertsEnabled: Boolean = true, alertsDisabledMessage: String = "Emergency alerts are currently disabled in Settings.", onDeactivate: () -> Unit, onEmergencyEventSelected: (String) -> Unit = {}, onBackToHome: () -> Unit = {}) {
    // A new vehicleId yields a new content string, which is the key that makes the remember below
    // regenerate the bitmap.
    val qrContent = emergencyQrContent(vehicleId)
    // Encoding and filling a 900 by 900 bitmap means 810,000 setPixel calls, so it is cached and
    // only rebuilt when qrContent changes, not on every recomposition.
    val qrBitmap = remember(qrContent) { generateQrCode(qrContent, width = 900, height = 900) }
    // The initial value is read only on first composition. Later changes to showSilentPanicOnOpen
    // reach this state only through the LaunchedEffect below.
    var silentPanicVisible by remember { mutableStateOf(showSilentPanicOnOpen) }
    // Null means the alert list is shown. A non-null value switches the panel to AlertDetailPanel
    // for that option.
    var selectedAlert by remember { mutableStateOf<AlertOption?>(null) }
    // Timestamps in milliseconds of recent taps, pruned to a three-second window on each tap by
    // the gesture handler.
    val tapTimes = remember { mutableStateListOf<Long>() }

    // Keyed on the flag, so it runs again only when the flag changes. If the user hides the panel
    // while the flag stays true, it is not reopened.
    LaunchedEffect(showSilentPanicOnOpen) { if (showSilentPanicOnOpen) silentPanicVisible = true }

    // Written as a when expression with no else, so adding a ProtectionMode value fails to compile
    // until a title is added here. The same holds for the two whens in AlertModePanel.
    val modeTitle = when (protectionMode) {
        ProtectionMode.JOURNEY -> "Journey / Travel Alerts"
        ProtectionMode.HOME_GUARD -> "Home Guard Alerts"
        ProtectionMode.SILENT_THREAT -> "Silent Threat Alerts"
        ProtectionMode.MEDICAL_READY -> "Medical Ready Alerts"
    }

    // pointerInput restarts its gesture block whenever hiddenTapTriggerEnabled changes, so the
    // handler never runs with a stale value of the flag.
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(hiddenTapTriggerEnabled) {
                // Five taps within three seconds open the silent panic panel.
                detectTapGestures {
                    // When the trigger is off, taps are ignored and not recorded, so tapTimes does
                    // not fill up while disabled.
                    if (!hiddenTapTriggerEnabled) return@detectTapGestures

                    val now = System.currentTimeMillis()
                    // The new tap is added and anything older than 3000 ms is dropped, inclusive.
                    // Example: taps at 0, 1000, 2000, 3500 and 4000 leave 1000, 2000, 3500 and
                    // 4000 at the last tap (4000 minus 0 exceeds 3000). That is four taps, so the
                    // panel stays closed.
                    val recentTaps = (tapTimes + now).filter { tapTime ->
                        now - tapTime <= 3_000L
                    }

                    // The snapshot list is replaced in place rather than reassigned, because the
                    // remembered reference must stay the same across recompositions.
                    tapTimes.clear()
                    tapTimes.addAll(recentTaps)

                    // Five or more taps in the window open the panel. The list is then cleared so
                    // a sixth quick tap does not count toward another trigger.
                    if (recentTaps.size >= 5) {
                        // Clearing the chosen alert returns the upper panel to the alert list, so
                        // only the silent panel's choices are in view.
                        selectedAlert = null
                        silentPanicVisible = true
                        tapTimes.clear()
                    }
                }
            },
        color = MaterialTheme.colorScheme.error
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            // Faint background logo drawn first in the Box, so the scrolling Column is laid on top
            // of it.
            Image(painter = painterResource(R.drawable.street_sentinel_logo), contentDescription = null, modifier = Modifier.align(Alignment.Center).fillMaxWidth(0.92f).alpha(0.10f), contentScale = ContentScale.Fit)
            Column(modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().verticalScroll(rememberScrollState()).padding(horizontal = 22.dp, vertical = 12.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                Spacer(Modifier.height(8.dp))
                // The heading shows the emergency banner while an emergency is active and the mode
                // title otherwise.
                Text(text = if (emergencyActive) "🚨 EMERGENCY ACTIVE" else modeTitle, color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, style = MaterialTheme.typography.headlineMedium)
                Spacer(Modifier.height(6.dp))
                Text(text = if (emergencyActive) "Emergency is active. QR access remains available." else "Choose the alert you need. Buttons are kept close for fast access.", color = MaterialTheme.colorScheme.onPrimary, textAlign = TextAlign.Center)
                // The warning is shown here, and the detail panel repeats it and disables its send
                // button. Picking an alert still works while alerts are disabled.
                if (!masterAlertsEnabled) {
                    Spacer(Modifier.height(12.dp))
                    GlassCard(modifier = Modifier.fillMaxWidth()) {
                        Text(
                            text = alertsDisabledMessage,
                            modifier = Modifier.padding(16.dp),
                            color = MaterialTheme.colorScheme.onPrimary,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                // The QR card stays visible in both active and inactive states, above the alert
                // panels.
                EmergencyQrCard(qrBitmap = qrBitmap, vehicleId = vehicleId)
                Spacer(Modifier.height(12.dp))
                // Copied into a local val so the smart cast to non-null applies inside the else
                // branch.
                val currentAlert = selectedAlert
                if (currentAlert == null) {
                    AlertModePanel(mode = protectionMode, isLoading = isLoading, onSelectAlert = { selectedAlert = it })
                } else {
                    AlertDetailPanel(
                        alert = currentAlert,
                        isLoading = isLoading,
                        masterAlertsEnabled = masterAlertsEnabled,
                        alertsDisabledMessage = alertsDisabledMessage,
                        onSend = {
                            if (masterAlertsEnabled) {
                                // Reads selectedAlert at click time. Nothing is sent when master
                                // alerts are off, which also matches the disabled send button.
                                onEmergencyEventSelected(selectedAlert!!.eventType)
                            }
                        },
                        onBack = { selectedAlert = null }
                    )
                }
                Spacer(Modifier.height(8.dp))
                // The silent panel takes priority. The hint text appears only when the panel is
                // hidden, the tap trigger is on and the mode is not SILENT_THREAT, because that
                // mode's own list already holds the silent alerts.
                if (silentPanicVisible) {
                    SilentPanicPanel(isLoading = isLoading, onSelectAlert = { selectedAlert = it }, onHide = { silentPanicVisible = false })
                    Spacer(Modifier.height(20.dp))
                } else if (hiddenTapTriggerEnabled && protectionMode != ProtectionMode.SILENT_THREAT) {
                    Text(
                        text = "Silent trigger enabled — tap this emergency screen 5 times quickly to open Silent Threat Mode.",
                        color = MaterialTheme.colorScheme.onPrimary,
                        textAlign = TextAlign.Center
                    )
                    Spacer(Modifier.height(20.dp))
                }
                // Blank or null error messages take no space. A non-blank message appears above
                // the bottom actions.
                if (!errorMessage.isNullOrBlank()) {
                    Text(text = errorMessage, modifier = Modifier.fillMaxWidth(), color = Color.White, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(12.dp))
                }
                GlassCard(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                        // Deactivate appears only while an emergency is active. A spinner replaces
                        // its label during loading.
                        if (emergencyActive) {
                            Button(onClick = onDeactivate, modifier = Modifier.fillMaxWidth(), enabled = !isLoading, colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.onPrimary)) {
                                if (isLoading) { CircularProgressIndicator(modifier = Modifier.height(20.dp), color = MaterialTheme.colorScheme.error, strokeWidth = 2.dp) } else { Text("Deactivate Emergency", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold) }
                            }
                            Spacer(Modifier.height(12.dp))
                        }
                        // Back To Home is disabled while loading, like every other action on the
                        // screen.
                        OutlinedButton(onClick = onBackToHome, modifier = Modifier.fillMaxWidth(), enabled = !isLoading) { Text("Back To Home", color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Bold) }
                    }
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/**
 * Fixed 190 dp card with the QR on a white rounded surface. After the card it also emits a spacer
 * and the vehicle ID text straight into the caller's layout, so it relies on being placed in a
 * Column.
 */
@Composable
internal fun EmergencyQrCard(qrBitmap: Bitmap, vehicleId: String) {
    GlassCard(modifier = Modifier.size(190.dp)) {
        Column(modifier = Modifier.fillMaxSize().padding(10.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            Surface(modifier = Modifier.fillMaxSize(), shape = RoundedCornerShape(20.dp), color = Color.White) {
                Image(bitmap = qrBitmap.asImageBitmap(), contentDescription = "Emergency QR Code", modifier = Modifier.fillMaxSize().padding(10.dp), contentScale = ContentScale.Fit)
            }
        }
    }
    Spacer(Modifier.height(16.dp))
    Text(text = "Vehicle ID: $vehicleId", color = MaterialTheme.colorScheme.onPrimary, textAlign = TextAlign.Center)
}

/**
 * Shows one button per alert for the given mode. A tap only reports the option back through
 * onSelectAlert. Sending happens later, from the detail panel.
 */
@Composable private fun AlertModePanel(mode: ProtectionMode, isLoading: Boolean, onSelectAlert: (AlertOption) -> Unit) {
    // A fresh list is built on every recomposition because the list functions create new
    // AlertOption lists each call.
    val alerts = when (mode) { ProtectionMode.JOURNEY -> journeyAlerts(); ProtectionMode.HOME_GUARD -> homeGuardAlerts(); ProtectionMode.SILENT_THREAT -> silentThreatAlerts(); ProtectionMode.MEDICAL_READY -> medicalReadyAlerts() }
    GlassCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
            val title = when (mode) { ProtectionMode.JOURNEY -> "Choose Emergency Type"; ProtectionMode.HOME_GUARD -> "Home Guard Quick Alerts"; ProtectionMode.SILENT_THREAT -> "Silent Threat Quick Alerts"; ProtectionMode.MEDICAL_READY -> "Medical Quick Alerts" }
            Text(text = title, color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(10.dp))
            // Each button is followed by an 8 dp spacer, including the last one.
            alerts.forEach { alert -> EmergencyTypeButton(label = alert.title, isLoading = isLoading) { onSelectAlert(alert) }; Spacer(Modifier.height(8.dp)) }
        }
    }
}

/**
 * Shows the chosen alert's title and description, a send button, and a back button that clears the
 * selection in the caller.
 */
@Composable private fun AlertDetailPanel(alert: AlertOption, isLoading: Boolean, masterAlertsEnabled: Boolean, alertsDisabledMessage: String, onSend: () -> Unit, onBack: () -> Unit) {
    GlassCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
            Text(text = alert.title, color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(10.dp)); Text(text = alert.description, color = MaterialTheme.colorScheme.onPrimary, textAlign = TextAlign.Center)
            Spacer(Modifier.height(14.dp))
            // The send button is disabled while loading or when master alerts are off. When off,
            // its label says alerts are disabled instead of the option's own button text.
            Button(onClick = onSend, modifier = Modifier.fillMaxWidth(), enabled = !isLoading && masterAlertsEnabled, colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.onPrimary)) { if (isLoading) { CircularProgressIndicator(modifier = Modifier.height(20.dp), color = MaterialTheme.colorScheme.error, strokeWidth = 2.dp) } else { Text(if (masterAlertsEnabled) alert.primaryButtonText else "Alerts Disabled in Settings", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center) } }
            if (!masterAlertsEnabled) {
                Spacer(Modifier.height(10.dp))
                Text(text = alertsDisabledMessage, color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            }
            Spacer(Modifier.height(12.dp))
            // The footer text depends only on the option's silent flag, so silent options from any
            // mode show the same footer.
            Text(text = if (alert.silent) "Silent: sends location to responders/trusted contacts. This phone stays quiet and does not alert itself." else "Sends your GPS location and alert type to trusted contacts/responders where configured.", color = MaterialTheme.colorScheme.onPrimary, textAlign = TextAlign.Center)
            Spacer(Modifier.height(10.dp)); OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth(), enabled = !isLoading) { Text("Back To Choices", color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Bold) }
        }
    }
}

/**
 * Always lists silentThreatAlerts regardless of protection mode. Choosing one sets the caller's
 * selected alert, which opens the detail panel above. Hide only changes the caller's visibility
 * flag.
 */
@Composable private fun SilentPanicPanel(isLoading: Boolean, onSelectAlert: (AlertOption) -> Unit, onHide: () -> Unit) {
    GlassCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
            Text(text = "Silent Threat Quick Access", color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(8.dp))
            Text(text = "Use this only when a visible alert could make the situation more dangerous.", color = MaterialTheme.colorScheme.onPrimary, textAlign = TextAlign.Center)
            Spacer(Modifier.height(16.dp))
            // Uses 10 dp gaps between buttons, slightly wider than the 8 dp in the mode panel.
            silentThreatAlerts().forEach { alert -> EmergencyTypeButton(label = alert.title, isLoading = isLoading) { onSelectAlert(alert) }; Spacer(Modifier.height(10.dp)) }
            Spacer(Modifier.height(4.dp)); OutlinedButton(onClick = onHide, modifier = Modifier.fillMaxWidth(), enabled = !isLoading) { Text("Hide Silent Panic Mode", color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Bold) }
        }
    }
}

/**
 * Shared button style for alert choices, with inverted colors (onPrimary fill, error text) against
 * the error-colored screen. It is disabled while loading.
 */
@Composable private fun EmergencyTypeButton(label: String, isLoading: Boolean, onClick: () -> Unit) {
    Button(onClick = onClick, modifier = Modifier.fillMaxWidth(), enabled = !isLoading, colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.onPrimary)) { Text(label, color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center) }
}

/**
 * The second argument is the event type string passed to onEmergencyEventSelected. The last
 * Boolean marks silent options, which changes the detail panel footer.
 */
private fun journeyAlerts(): List<AlertOption> = listOf(
    AlertOption("Breakdown / Stranded Roadside", "BREAKDOWN", "Send roadside help request with your GPS location.", listOf("Sends your GPS location with a breakdown alert.", "Alerts trusted contacts and approved community responders where configured.", "Requests help from tow/security responder channels as they are added to the responder network.", "Keeps the screen visible so you can follow the emergency state."), "Send Breakdown Alert", false),
    AlertOption("Crash / Accident", "CRASH", "Send crash alert with your GPS location.", listOf("Sends your location and crash alert type.", "Notifies trusted contacts and active app alert recipients.", "Keeps your emergency QR available for responders."), "Send Crash Alert", false),
    AlertOption("Medical Emergency", "MEDICAL", "Send urgent medical help request with your location.", listOf("Sends a medical emergency alert with location.", "Keeps your emergency QR ready for medical responders.", "Alerts trusted contacts where configured."), "Send Medical Alert", false),
    AlertOption("Hijacking - Silent Alert", "HIJACKING", "Silent hijacking alert. Your phone stays quiet.", silentThreatActions(), "Send Silent Hijacking Alert", true),
    AlertOption("Kidnapping - Silent Alert", "KIDNAPPING", "Silent kidnapping alert. Your phone stays quiet.", silentThreatActions(), "Send Silent Kidnapping Alert", true),
)

/**
 * Family Panic Alert reuses the HOME_INVASION event type, so the caller receives the same string
 * as for Home Invasion. MEDICAL is shared with the other mode lists.
 */
private fun homeGuardAlerts(): List<AlertOption> = listOf(
    AlertOption("Home Invasion - Silent Alert", "HOME_INVASION", "Silent alert for home invasion or suspected danger. Your phone stays quiet.", silentThreatActions(), "Send Silent Home Invasion Alert", true),
    AlertOption("House Fire", "HOUSE_FIRE", "Alert fire responders, security and CPF/community responders with your GPS location.", listOf("Creates a house fire emergency event with your GPS location if available.", "Routes the alert to configured Fire Brigade / Fire Rescue responders, plus Security and CPF/community responders where available.", "Alerts trusted contacts where configured.", "Keeps your emergency QR ready for responders."), "Send House Fire Alert", false),
    AlertOption("Medical Emergency at Home", "MEDICAL", "Send urgent medical help request from home.", listOf("Sends a medical emergency alert with your location.", "Keeps your emergency QR ready for responders.", "Alerts trusted contacts where configured."), "Send Home Medical Alert", false),
    AlertOption("Family Panic Alert", "HOME_INVASION", "Silent family panic alert for urgent help at home.", silentThreatActions(), "Send Family Panic Alert", true),
)

/**
 * Used both as the SILENT_THREAT mode list and by SilentPanicPanel in every mode.
 */
private fun silentThreatAlerts(): List<AlertOption> = listOf(
    AlertOption("Hijacking - Silent Alert", "HIJACKING", "Silent hijacking alert. Your phone stays quiet.", silentThreatActions(), "Send Silent Hijacking Alert", true),
    AlertOption("Kidnapping - Silent Alert", "KIDNAPPING", "Silent kidnapping alert. Your phone stays quiet.", silentThreatActions(), "Send Silent Kidnapping Alert", true),
    AlertOption("Home Invasion - Silent Alert", "HOME_INVASION", "Silent home invasion alert. Your phone stays quiet.", silentThreatActions(), "Send Silent Home Invasion Alert", true),
)

/**
 * Both entries here are non-silent, so their detail panels show the standard footer.
 */
private fun medicalReadyAlerts(): List<AlertOption> = listOf(
    AlertOption("Medical Emergency", "MEDICAL", "Send urgent medical alert and keep QR ready.", listOf("Sends a medical emergency alert with location.", "Keeps the emergency QR visible for responders.", "Alerts trusted contacts where configured."), "Send Medical Alert", false),
    AlertOption("Crash / Accident", "CRASH", "Send crash/medical alert with your location.", listOf("Sends a crash emergency alert with location.", "Keeps the emergency QR visible for responders.", "Alerts trusted contacts where configured."), "Send Crash Alert", false),
)

/**
 * Shared action text for every silent option. A new list is returned on each call.
 */
private fun silentThreatActions(): List<String> = listOf(
    "Creates the emergency event on the backend with your GPS location if available.",
    "Alerts trusted contacts and approved responders where configured.",
    "Does not create a visible owner alert back to this phone.",
    "Does not send Firebase push, popup, sound, or SMS back to the activating phone.",
    "May close or lock the phone after sending if enabled in Safety Settings."
)

/**
 * QRCodeWriter returns a bit matrix of the requested size. Each set module becomes an opaque black
 * pixel and each clear one an opaque white pixel. RGB_565 has no alpha channel, which is enough
 * for two opaque colors and uses half the memory of ARGB_8888.
 */
internal fun generateQrCode(content: String, width: Int, height: Int): Bitmap { val bitMatrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height); val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565); for (x in 0 until width) for (y in 0 until height) bitmap.setPixel(x, y, if (bitMatrix[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()); return bitmap }

/** The responder portal URL the vehicle's QR code encodes (here and on the printed sticker). */
internal fun emergencyQrContent(vehicleId: String) = "https://api.responder-portal.example/emergency/$vehicleId"
