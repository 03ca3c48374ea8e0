/*
 * Renders the safety settings screen as a stack of card sections and turns each switch or text
 * edit into a new SafetySettings value passed up through onSettingsChanged. The screen keeps no
 * copy of those settings. Each control reads from the settings parameter and emits settings.copy
 * with one or two fields changed, so a change appears only after the caller stores it and
 * recomposes with the new value. The alert tone is the exception: it lives in AlertToneStorage and
 * is mirrored in a local label that is re-read after each pick or reset. Arming protection, the
 * phone lock permission and navigation are handed to caller callbacks.
 */
package com.lorleren.app.screens

import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorleren.app.alerts.AlertSoundPlayer
import com.lorleren.app.components.GlassCard
import com.lorleren.app.components.LorleRenScaffold
import com.lorleren.app.settings.AlertToneStorage
import com.lorleren.app.settings.SafetySettings

/**
 * Callers own all state shown here except the tone label. protectionArmed and
 * activeProtectionModeLabel only drive the top card. deviceLockAdminActive only changes the
 * lock-phone description and whether the permission button appears.
 */
@Composable
fun SafetySettingsScreen(
    settings: SafetySettings,
    protectionArmed: Boolean,
    activeProtectionModeLabel: String,
    onSettingsChanged: (SafetySettings) -> Unit,
    deviceLockAdminActive: Boolean,
    onLockPhoneAfterSilentThreatChanged: (Boolean) -> Unit,
    onEnableDeviceAdmin: () -> Unit,
    onToggleProtection: () -> Unit,
    onChooseProtectionMode: () -> Unit,
    onBack: () -> Unit
) {
    // The composition's Context is captured once and reused by the storage calls, the picker
    // launch and the test tone player.
    val context = LocalContext.current
    // The label is read from storage once, when this screen enters composition. After that it
    // changes only through the picker result and the reset button below, and both re-read it from
    // storage, so storage alone decides the displayed name.
    var alertToneLabel by remember {
        mutableStateOf(AlertToneStorage.getSelectedAlertToneLabel(context))
    }

    // Registered during composition so the picker's result comes back to this screen; the lambda
    // runs once per returned result, whether the user picked a tone or backed out.
    val ringtonePickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val pickedUri = result.data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
        // A cancelled picker, or a result with no data, yields null through the safe call; in that
        // case the stored tone and the label stay unchanged.
        if (pickedUri != null) {
            AlertToneStorage.saveSelectedAlertToneUri(context, pickedUri)
            // Reading the label back from storage after saving, rather than formatting pickedUri
            // here, keeps this text the same as what storage reports on the next visit.
            alertToneLabel = AlertToneStorage.getSelectedAlertToneLabel(context)
        }
    }

    LorleRenScaffold(
        title = "Safety Settings",
        subtitle = "Choose how Street Sentinel should protect you on the road and at home.",
    ) {
        Spacer(Modifier.height(20.dp))
        GlassCard(Modifier.fillMaxWidth()) {
            // Centred, unlike the section cards below, which are start-aligned by SettingsSection.
            Column(Modifier.fillMaxWidth().padding(22.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = if (protectionArmed) "Currently armed: $activeProtectionModeLabel" else "Protection is not armed.",
                    color = MaterialTheme.colorScheme.onPrimary,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(14.dp))
                // One button serves both states. When armed it calls onToggleProtection and reads
                // Disarm; when not armed it opens mode selection instead of toggling, so from this
                // screen arming goes through choosing a mode.
                Button(
                    onClick = if (protectionArmed) onToggleProtection else onChooseProtectionMode,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(if (protectionArmed) "Disarm Protection Mode" else "Choose Protection Mode")
                }
            }
        }

        Spacer(Modifier.height(18.dp))
        SettingsSection("Alert Tone") {
            Text(
                text = "Current alert tone: $alertToneLabel",
                color = MaterialTheme.colorScheme.onPrimary,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = "Choose the main emergency alert tone. It plays for 20 seconds and repeats every 5 minutes while the alert remains unread.",
                color = MaterialTheme.colorScheme.onPrimary,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(12.dp))
            // Passes TYPE_RINGTONE so the system picker lists ringtones; the choice comes back
            // through ringtonePickerLauncher above.
            Button(
                onClick = {
                    openSystemTonePicker(
                        context = context,
                        ringtonePickerLauncher = ringtonePickerLauncher,
                        type = RingtoneManager.TYPE_RINGTONE,
                        title = "Choose Street Sentinel alert tone",
                    )
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Choose Alert Tone") }
            Spacer(Modifier.height(8.dp))
            // Clears the stored choice and re-reads the label, so the text shows whatever label
            // storage reports when nothing is selected.
            OutlinedButton(
                onClick = {
                    AlertToneStorage.clearSelectedAlertTone(context)
                    alertToneLabel = AlertToneStorage.getSelectedAlertToneLabel(context)
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Use Default Alert Tone") }
            Spacer(Modifier.height(8.dp))
            // Plays through AlertSoundPlayer without touching settings or the label.
            Button(
                onClick = { AlertSoundPlayer.playTestAlertTone(context) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Test 20-Second Alert Tone") }
        }

        Spacer(Modifier.height(18.dp))
        SettingsSection("Master Alert Controls") {
            // Each switch in this section follows the same pattern: checked reads one field, and a
            // change emits a copy with only that field replaced, so every other value in the
            // settings object is carried over.
            SettingSwitchRow(
                title = "Master alerts",
                description = if (settings.masterAlertsEnabled) "Emergency activation is enabled from this device." else "Emergency alerts are disabled. This app will not send backend emergency events until this is turned on again.",
                checked = settings.masterAlertsEnabled,
                onCheckedChange = { onSettingsChanged(settings.copy(masterAlertsEnabled = it)) }
            )
            SettingSwitchRow(
                title = "SMS sending from this phone",
                description = "Legacy local SMS control. Production SMS is now handled by the backend where possible.",
                checked = settings.smsSendingEnabled,
                onCheckedChange = { onSettingsChanged(settings.copy(smsSendingEnabled = it)) }
            )
            SettingSwitchRow(
                title = "SMS receiving / processing",
                description = "Reserved for the SMS receiver flow. When off, SMS-based alerts should be ignored.",
                checked = settings.smsReceivingProcessingEnabled,
                onCheckedChange = { onSettingsChanged(settings.copy(smsReceivingProcessingEnabled = it)) }
            )
            // This switch and the loud alert switch in the next section both write
            // appPopupLoudAlertsEnabled and receiveLoudAlerts together, so flipping either one
            // sets both to the same value. For example, with appPopupLoudAlertsEnabled true and
            // receiveLoudAlerts false, turning this switch off leaves both false; turning the
            // other one on then leaves both true.
            SettingSwitchRow(
                title = "App popup & loud alerts on this phone",
                description = "Controls this phone's loud received-alert popups and selected alert tone behaviour.",
                checked = settings.appPopupLoudAlertsEnabled,
                onCheckedChange = {
                    onSettingsChanged(
                        settings.copy(
                            appPopupLoudAlertsEnabled = it,
                            receiveLoudAlerts = it
                        )
                    )
                }
            )
            // The warning appears only while masterAlertsEnabled is false. The other switches in
            // this section stay editable either way.
            if (!settings.masterAlertsEnabled) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "Warning: Emergency alerts are currently disabled in Settings.",
                    color = MaterialTheme.colorScheme.onPrimary,
                    fontWeight = FontWeight.Bold,
                )
            }
        }


        // These toggles use the same single-field copy pattern. Any syncing the introductory text
        // mentions is left to whoever handles onSettingsChanged; nothing here sends data.
        Spacer(Modifier.height(18.dp))
        SettingsSection("Incoming Alert Preferences") {
            Text(
                text = "These settings are synced to the backend and control alerts this account receives from other Sentinel users. Use this to stop family/customer push alerts, foghorn popups, community alerts, or SMS notifications.",
                color = MaterialTheme.colorScheme.onPrimary,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(10.dp))
            SettingSwitchRow(
                title = "Receive push alerts",
                description = if (settings.receivePushAlerts) "This account can receive app alerts from family, trusted circle, community, and security flows." else "Backend push/app alerts are off for this account.",
                checked = settings.receivePushAlerts,
                onCheckedChange = { onSettingsChanged(settings.copy(receivePushAlerts = it)) }
            )
            // checked reflects receiveLoudAlerts only, but a change writes both fields, matching
            // the app popup switch above, so the two switches stay in step after any edit.
            SettingSwitchRow(
                title = "Receive loud alert sound / popup",
                description = "Controls whether received alerts may use loud popup and selected alert tone behaviour on this account.",
                checked = settings.receiveLoudAlerts,
                onCheckedChange = {
                    onSettingsChanged(
                        settings.copy(
                            appPopupLoudAlertsEnabled = it,
                            receiveLoudAlerts = it
                        )
                    )
                }
            )
            SettingSwitchRow(
                title = "Receive family / trusted contact alerts",
                description = "Controls alerts sent to you as a family member or trusted contact.",
                checked = settings.receiveFamilyAlerts,
                onCheckedChange = { onSettingsChanged(settings.copy(receiveFamilyAlerts = it)) }
            )
            SettingSwitchRow(
                title = "Receive community / CPF alerts",
                description = "Controls alerts sent to you through community watch / CPF / security contact flows.",
                checked = settings.receiveCommunityAlerts,
                onCheckedChange = { onSettingsChanged(settings.copy(receiveCommunityAlerts = it)) }
            )
            SettingSwitchRow(
                title = "Receive silent threat alerts",
                description = "Controls hijacking, kidnapping, and home invasion alerts sent to this account.",
                checked = settings.receiveSilentThreatAlerts,
                onCheckedChange = { onSettingsChanged(settings.copy(receiveSilentThreatAlerts = it)) }
            )
            SettingSwitchRow(
                title = "Receive breakdown alerts",
                description = "Controls breakdown / stranded roadside alerts sent to this account.",
                checked = settings.receiveBreakdownAlerts,
                onCheckedChange = { onSettingsChanged(settings.copy(receiveBreakdownAlerts = it)) }
            )
            SettingSwitchRow(
                title = "Receive crash alerts",
                description = "Controls crash / accident alerts sent to this account.",
                checked = settings.receiveCrashAlerts,
                onCheckedChange = { onSettingsChanged(settings.copy(receiveCrashAlerts = it)) }
            )
            SettingSwitchRow(
                title = "Receive medical alerts",
                description = "Controls medical emergency alerts sent to this account.",
                checked = settings.receiveMedicalAlerts,
                onCheckedChange = { onSettingsChanged(settings.copy(receiveMedicalAlerts = it)) }
            )
            SettingSwitchRow(
                title = "Receive SMS alerts",
                description = "Stores your SMS preference on the backend. The backend uses this for recipient filtering.",
                checked = settings.receiveSmsAlerts,
                onCheckedChange = { onSettingsChanged(settings.copy(receiveSmsAlerts = it)) }
            )
            // Shown when either push or loud alerts is off, which covers three of the four
            // combinations of those two flags; only both on hides it.
            if (!settings.receivePushAlerts || !settings.receiveLoudAlerts) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "These preferences are saved locally and synced to your Sentinel account when logged in.",
                    color = MaterialTheme.colorScheme.onPrimary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        Spacer(Modifier.height(18.dp))
        SettingsSection("Emergency Triggers") {
            SettingSwitchRow(
                title = "Lock-screen banner",
                description = "Shows a discreet persistent banner: Street Sentinel — Protection active.",
                checked = settings.lockScreenBannerEnabled,
                onCheckedChange = { onSettingsChanged(settings.copy(lockScreenBannerEnabled = it)) }
            )
            SettingSwitchRow(
                title = "Hidden 5-tap trigger",
                description = "Tap the emergency screen 5 times within 3 seconds to open Silent Emergency Mode.",
                checked = settings.hiddenTapTriggerEnabled,
                onCheckedChange = { onSettingsChanged(settings.copy(hiddenTapTriggerEnabled = it)) }
            )
            SettingSwitchRow(
                title = "Volume-button trigger",
                description = "Reserved for a later tested build. Keep this off for now.",
                checked = settings.volumeButtonTriggerEnabled,
                onCheckedChange = { onSettingsChanged(settings.copy(volumeButtonTriggerEnabled = it)) }
            )
            SettingSwitchRow(
                title = "Manual emergency button",
                description = "Allows visible activation from the home screen.",
                checked = settings.manualEmergencyButtonEnabled,
                onCheckedChange = { onSettingsChanged(settings.copy(manualEmergencyButtonEnabled = it)) }
            )
            SettingSwitchRow(
                title = "Crash detection",
                description = "Keeps the automatic crash flow available.",
                checked = settings.crashDetectionEnabled,
                onCheckedChange = { onSettingsChanged(settings.copy(crashDetectionEnabled = it)) }
            )
        }

        Spacer(Modifier.height(18.dp))
        SettingsSection("Silent Threat Behaviour") {
            SettingSwitchRow(
                title = "Close app after silent threat alert",
                description = "For hijacking, kidnapping, and home invasion alerts.",
                checked = settings.closeAppAfterSilentThreat,
                onCheckedChange = { onSettingsChanged(settings.copy(closeAppAfterSilentThreat = it)) }
            )
            // Unlike the other switches, this one hands the raw Boolean to
            // onLockPhoneAfterSilentThreatChanged instead of emitting a settings copy, so the
            // caller decides how the value is stored and what else happens with it.
            SettingSwitchRow(
                title = "Lock phone after silent threat alert",
                description = if (deviceLockAdminActive) {
                    "Locks the phone immediately after hijacking, kidnapping, or home invasion alerts."
                } else {
                    "Requires one-time Android Device Admin approval before Street Sentinel can lock the phone."
                },
                checked = settings.lockPhoneAfterSilentThreat,
                onCheckedChange = onLockPhoneAfterSilentThreatChanged
            )
            // The permission button appears only when locking is requested but device admin is not
            // active. With lockPhoneAfterSilentThreat true and deviceLockAdminActive false it
            // shows; with both false, or with admin active, it stays hidden.
            if (settings.lockPhoneAfterSilentThreat && !deviceLockAdminActive) {
                Spacer(Modifier.height(8.dp))
                Button(
                    onClick = onEnableDeviceAdmin,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Enable Phone Lock Permission")
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "Android will open a secure permission screen. This is only needed once, unless the user disables it later.",
                    color = MaterialTheme.colorScheme.onPrimary,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            SettingSwitchRow(
                title = "Brief vibration confirmation",
                description = "A short vibration confirms the alert was sent.",
                checked = settings.vibrateAfterSilentAlert,
                onCheckedChange = { onSettingsChanged(settings.copy(vibrateAfterSilentAlert = it)) }
            )
            Spacer(Modifier.height(12.dp))
            Text("SMS self-notification safety", color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text(
                text = "Enter this phone/SIM number so Street Sentinel never sends a community SMS back to this same device after a silent threat.",
                color = MaterialTheme.colorScheme.onPrimary,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(8.dp))
            // Every keystroke emits a full settings copy with the new text. The field displays
            // settings.doNotSmsThisDeviceNumber, so typed characters appear only after the caller
            // passes the updated settings back. No format check is done here.
            OutlinedTextField(
                value = settings.doNotSmsThisDeviceNumber,
                onValueChange = { onSettingsChanged(settings.copy(doNotSmsThisDeviceNumber = it)) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("This device's number") },
                placeholder = { Text("Enter phone number") },
                singleLine = true
            )
        }

        Spacer(Modifier.height(18.dp))
        SettingsSection("Visible Emergency Behaviour") {
            SettingSwitchRow(
                title = "Keep QR visible for medical emergency",
                description = "Lets responders scan the emergency QR code.",
                checked = settings.keepQrVisibleForMedical,
                onCheckedChange = { onSettingsChanged(settings.copy(keepQrVisibleForMedical = it)) }
            )
            SettingSwitchRow(
                title = "Keep QR visible for crash / accident",
                description = "Keeps emergency access visible after a crash alert.",
                checked = settings.keepQrVisibleForCrash,
                onCheckedChange = { onSettingsChanged(settings.copy(keepQrVisibleForCrash = it)) }
            )
        }

        Spacer(Modifier.height(18.dp))
        OutlinedButton(
            onClick = onBack,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Back") }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Builds the system ringtone picker intent with the currently stored tone preselected and starts
 * it through the launcher owned by the screen, which receives the chosen URI.
 */
private fun openSystemTonePicker(
    context: Context,
    ringtonePickerLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Intent, androidx.activity.result.ActivityResult>,
    type: Int,
    title: String,
) {
    // Passed as the existing URI so the picker opens with the current selection marked.
    val currentUri = AlertToneStorage.getSelectedAlertToneUri(context)
    val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
        putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, type)
        putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, title)
        // No silent entry is offered, so every pick names an audible tone; the default entry stays
        // available through the next extra.
        putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
        putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
        putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentUri)
    }
    // launch returns at once; the picked tone is handled later, in the launcher callback inside
    // SafetySettingsScreen.
    ringtonePickerLauncher.launch(intent)
}

/**
 * Wraps a titled group of controls in a full-width card. content runs in the Column's scope, so
 * callers can place Spacers and other column children directly, start-aligned under the title.
 */
@Composable
private fun SettingsSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    GlassCard(Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(title, color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(12.dp))
            content()
        }
    }
}

/**
 * Lays out one labelled switch. The text column is weighted to take all the width the Switch
 * leaves, so long descriptions wrap instead of pushing the Switch off the row, and the 14 dp end
 * padding keeps a gap before it.
 */
@Composable
private fun SettingSwitchRow(title: String, description: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Column(Modifier.weight(1f).padding(end = 14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(title, color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(3.dp))
            Text(description, color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.bodySmall)
        }
        // Controlled by the caller's checked value. Toggling only calls onCheckedChange, and the
        // thumb moves once the caller recomposes with the new value.
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
