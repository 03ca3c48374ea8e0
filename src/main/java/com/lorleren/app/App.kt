/*
 * Hosts the app's Compose UI. A set of remembered MutableState values, made once per composition
 * and mostly read from the storage objects, feeds whichever screen the closing `when` picks from
 * currentScreen. The screens' callbacks, the local helpers and the top-level functions that
 * receive that state are what write to it. Screen changes drive the side effects: opening Home,
 * the crash countdown or the emergency screen reloads stored state and asks the server for
 * subscription, emergency and alert status, and while appLocked is set the PIN lock takes over
 * other screens. Signed-in server calls run through callBackend. MainActivity's signals arrive as
 * parameters whose changes relaunch effects, and each is acknowledged through its matching handled
 * callback.
 */
package com.lorleren.app

import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.lorleren.app.alerts.AlertSoundPlayer
import com.lorleren.app.alerts.EmergencySmsManager
import com.lorleren.app.alerts.LorleRenArmedService
import com.lorleren.app.crash.CrashDetectionManager
import com.lorleren.app.crash.CrashDetectionStatus
import com.lorleren.app.network.AppAlertDelivery
import com.lorleren.app.network.TrustedCircleMember
import com.lorleren.app.profile.CustomerProfile
import com.lorleren.app.profile.ProfileBackendSync
import com.lorleren.app.profile.ProfileStorage
import com.lorleren.app.screens.ActiveAlertsScreen
import com.lorleren.app.screens.DeveloperScreen
import com.lorleren.app.screens.EmergencyScreen
import com.lorleren.app.screens.FaqScreen
import com.lorleren.app.screens.HomeScreen
import com.lorleren.app.screens.ProtectionModeScreen
import com.lorleren.app.screens.SafetySettingsScreen
import com.lorleren.app.screens.TrustedCircleScreen
import com.lorleren.app.screens.PinLockScreen
import com.lorleren.app.screens.PinSetupScreen
import com.lorleren.app.screens.ProfileSetupScreen
import com.lorleren.app.screens.QrCodeScreen
import com.lorleren.app.profile.VehicleIdGenerator
import com.lorleren.app.screens.AlertPopupScreen
import com.lorleren.app.screens.CrashCountdownScreen
import android.app.Activity
import com.lorleren.app.alerts.getBestLastKnownLocation
import com.lorleren.app.network.CommunityWatchGroup
import com.lorleren.app.network.CommunityWatchJoinRequestStatus
import com.lorleren.app.network.CommunityWatchMember
import com.lorleren.app.network.SubscriptionStatusResponse
import com.lorleren.app.screens.CommunityWatchScreen
import com.lorleren.app.screens.MyAccountScreen
import com.lorleren.app.screens.SubscriptionScreen
import com.lorleren.app.security.DeviceLockManager
import com.lorleren.app.security.LoginSessionStorage
import com.lorleren.app.security.SecurityStorage
import com.lorleren.app.settings.ProtectionMode
import com.lorleren.app.settings.ProtectionModeLabels
import com.lorleren.app.settings.ProtectionModeStatusStorage
import com.lorleren.app.settings.SafetySettings
import com.lorleren.app.settings.SafetySettingsStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * refreshHomeState shows this text when a failed subscription check gives no server text. A later
 * successful check clears errorMessage only while it still holds exactly this text, so other
 * messages stay.
 */
private const val UNREACHABLE_MESSAGE = "Could not reach Street Sentinel. Check your connection and try again."

/**
 * The app's navigation host: holds the state that the screens and the top-level parts beside
 * MainActivity (activateEmergencyEvent, onCountdownFinished, deactivateEmergency and the others)
 * share, shows the screen of currentScreen and joins each screen's callbacks to those parts and to
 * the storages.
 */
@Composable
fun App(
    launchCrashCountdown: Boolean,
    launchEmergencyFromNotification: Boolean,
    openTrustedCircleFromPush: Boolean,
    openActiveAlertsFromPush: Boolean,
    backgroundLockSignal: Int,
    deviceAdminRefreshSignal: Int,
    onRequestDeviceAdmin: () -> Unit,
    onIgnoreNextBackgroundLock: () -> Unit,
    onCrashCountdownHandled: () -> Unit,
    onEmergencyNotificationHandled: () -> Unit,
    onTrustedCirclePushHandled: () -> Unit,
    onActiveAlertsPushHandled: () -> Unit,
    onActivateLockScreenMode: () -> Unit,
    onDeactivateLockScreenMode: () -> Unit
) {
    val context = LocalContext.current
    // Jobs launched here are cancelled only when App leaves the composition, not on a screen
    // change, so a call started on one screen still finishes after the user moves on.
    val scope = rememberCoroutineScope()

    // State shared with the top-level parts (onCountdownFinished, deactivateEmergency,
    // activateEmergencyEvent), held as MutableState so they can write it.
    // With a PIN set the app starts on the profile lock (see appLocked), which then opens Home.
    val currentScreen = remember { mutableStateOf(if (SecurityStorage.isPinEnabled(context)) AppScreen.PIN_LOCK else AppScreen.HOME) }
    // Read from storage once per composition. Afterwards refreshHomeState reloads it, and the
    // profile screen's save replaces it.
    val profile = remember { mutableStateOf(ProfileStorage.loadProfile(context)) }
    // Changed only through saveSettings, which stores the settings first, or reloaded by
    // refreshHomeState.
    val safetySettings = remember { mutableStateOf(SafetySettingsStorage.load(context)) }
    // One flag shared by emergency activation, deactivation, the developer test activation and the
    // profile screen, so any of them shows as busy on the others.
    val isLoading = remember { mutableStateOf(false) }
    // Holds failures and also success notices such as "Silent alert sent.", shown on Home, the
    // emergency screen and the crash countdown alike.
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Starts false. Activation responses, deactivation and refreshHomeState's emergency status
    // fetch change it afterwards.
    val emergencyActive = remember { mutableStateOf(false) }
    // Written by activateEmergencyEvent: true after a silent threat, false after any other type.
    val showSilentPanicOnEmergencyOpen = remember { mutableStateOf(false) }
    // Replaced whole on each refresh. A change relaunches the list-keyed effect that may show a
    // new alert.
    val appAlerts = remember { mutableStateOf<List<AppAlertDelivery>>(emptyList()) }
    val appAlertsLoading = remember { mutableStateOf(false) }
    val appAlertsMessage = remember { mutableStateOf<String?>(null) }
    // The alert the popup screen shows. activateEmergencyEvent clears it after a silent threat.
    val popupAlert = remember { mutableStateOf<AppAlertDelivery?>(null) }
    // This value and the next three are handed to showNewAppAlertPopup on every call, so they
    // carry its memory of what was already popped up or sounded between calls.
    val lastPopupAlertId = remember { mutableStateOf<Int?>(null) }
    val lastAudibleAlertId = remember { mutableStateOf<Int?>(null) }
    val lastAudibleAlertSoundAtMs = remember { mutableStateOf(0L) }
    // 0 until a silent threat sets it to the current time plus ten minutes in
    // activateEmergencyEvent.
    val silentThreatPopupSuppressedUntil = remember { mutableStateOf(0L) }
    // Read once here, then re-read whenever MainActivity changes deviceAdminRefreshSignal.
    val deviceLockAdminActive = remember { mutableStateOf(DeviceLockManager.isDeviceAdminActive(context)) }
    val countdownRunning = remember { mutableStateOf(false) }
    // Ten seconds is the countdown's start. openCrashCountdown and cancelCrashCountdown both reset
    // it to 10.
    val countdownSeconds = remember { mutableIntStateOf(10) }

    // State of App's own screens.
    val pinEnabled = remember { mutableStateOf(SecurityStorage.isPinEnabled(context)) }
    // Locked from the start while a PIN is set and again on each stop MainActivity reports; the
    // right PIN unlocks and returns to lockedScreen, the screen the lock covered.
    val appLocked = remember { mutableStateOf(SecurityStorage.isPinEnabled(context)) }
    // Stays HOME when the app starts on PIN_LOCK, because the lock effect only saves screens other
    // than PIN_LOCK. So the first unlock after launch opens Home.
    val lockedScreen = remember { mutableStateOf(AppScreen.HOME) }
    // The record ProtectionModeStatusStorage keeps. It is reloaded after each arm or disarm, so
    // the shown mode, time and source always come from storage.
    val protectionStatus = remember { mutableStateOf(ProtectionModeStatusStorage.load(context)) }
    // False until refreshHomeState's status check succeeds. Until then protectionFeaturesAvailable
    // is false and activateEmergencyEvent refuses.
    val subscriptionActive = remember { mutableStateOf(false) }
    // Shown on Home until the first status check replaces it with the server's label or
    // "Subscription Check Failed".
    val subscriptionStatusLabel = remember { mutableStateOf("Checking subscription...") }
    val subscriptionRenewalLabel = remember { mutableStateOf("") }
    val trustedMembers = remember { mutableStateOf<List<TrustedCircleMember>>(emptyList()) }
    val trustedLoading = remember { mutableStateOf(false) }
    val trustedMessage = remember { mutableStateOf<String?>(null) }
    // One manager per composition. Starting monitoring again hands it fresh callbacks.
    val crashManager = remember { CrashDetectionManager(context) }
    // Replaced by each status the manager reports through onStatusChanged. The developer screen
    // reads it.
    val crashStatus = remember { mutableStateOf(CrashDetectionStatus()) }
    // Holds whatever sendDeveloperTestSms returned last; it is shown on the developer screen.
    val smsTestMessage = remember { mutableStateOf<String?>(null) }

    // Setting HOME relaunches the screen-keyed effect, so every return to Home also reloads its
    // state.
    fun goHome() {
        currentScreen.value = AppScreen.HOME
    }

    // Seconds are reset before the screen opens, so a second detected crash counts down from 10
    // again rather than from where the last run stopped.
    fun openCrashCountdown() {
        countdownSeconds.intValue = 10
        countdownRunning.value = true
        currentScreen.value = AppScreen.CRASH_COUNTDOWN
    }

    // Also the back gesture's action on the countdown screen.
    fun cancelCrashCountdown() {
        countdownRunning.value = false
        countdownSeconds.intValue = 10
        goHome()
    }

    // Each start passes new callbacks. A detected crash opens the countdown from any screen, which
    // the lock effect leaves uncovered.
    fun startCrashMonitoring() = crashManager.startMonitoring(
        onStatusChanged = { crashStatus.value = it },
        onCrashDetected = { openCrashCountdown() }
    )

    // Runs one signed-in backend call off the main thread with its loading flag; the text it
    // returns (if any) becomes the message, and a failure shows failureMessage instead of crashing.
    fun callBackend(
        loading: MutableState<Boolean>,
        message: MutableState<String?>,
        failureMessage: String,
        call: suspend (bearerToken: String) -> String?
    ) {
        // Runs on the composition's main dispatcher. Only the call itself moves to IO.
        scope.launch {
            // When signed out, the call never runs and the loading flag is not touched.
            val bearerToken = LoginSessionStorage.getBearerToken(context)
            if (bearerToken == null) {
                message.value = "Please sign in to Street Sentinel."
                return@launch
            }
            // Set only after a token exists, so a signed-out attempt leaves the loading flag
            // unchanged.
            loading.value = true
            try {
                // A null result keeps the previous message. For example, refreshTrustedCircle
                // returns the server's message, which may be null.
                withContext(Dispatchers.IO) { call(bearerToken) }?.let { message.value = it }
            } catch (e: Exception) {
                // The text serverErrorMessage gives for the exception, or the caller's
                // failureMessage when it returns null.
                message.value = serverErrorMessage(e) ?: failureMessage
            } finally {
                // Cleared in finally, so a failed call still re-enables the screen.
                loading.value = false
            }
        }
    }

    // Replaces the whole member list with the response's. The response's message, if any, becomes
    // trustedMessage.
    fun refreshTrustedCircle() = callBackend(trustedLoading, trustedMessage, "Failed to load your trusted circle.") {
        // Runs on IO inside callBackend with the signed-in token.
        val response = fetchTrustedCircle(it)
        trustedMembers.value = response.members
        response.message
    }

    // A trusted circle change, then the list again so it shows the server's view.
    fun changeTrustedCircle(failureMessage: String, call: suspend (bearerToken: String) -> String?) =
        callBackend(trustedLoading, trustedMessage, failureMessage) {
            val text = call(it)
            // The change call's text is kept, not the fetch's, so the user sees the result of
            // their action.
            trustedMembers.value = fetchTrustedCircle(it).members
            text
        }

    // Fire-and-forget: refreshAppAlerts gets the alert loading, message and list state directly,
    // with no failure text from callBackend.
    fun refreshAppAlertsNow() {
        scope.launch { refreshAppAlerts(context, appAlertsLoading, appAlertsMessage, appAlerts) }
    }

    // Same pattern as changeTrustedCircle: the alert action, then the full active list again.
    fun changeAppAlert(failureMessage: String, call: suspend (bearerToken: String) -> String?) =
        callBackend(appAlertsLoading, appAlertsMessage, failureMessage) {
            val text = call(it)
            appAlerts.value = fetchActiveAppAlerts(it).alerts
            text
        }

    // Home's gate for protection and emergency features; other routes to them keep it too.
    fun protectionFeaturesAvailable() = profile.value.isComplete && subscriptionActive.value

    // Marking read also ends the loud tone of the alert.
    fun markAlertRead(alertId: Int) {
        // Stopped before the request goes out, so the tone ends even if marking read fails or the
        // user is signed out.
        AlertSoundPlayer.stop()
        // On success the alert list is fetched again, which is what the popup screen's lookup by
        // id uses.
        changeAppAlert("Failed to mark the alert as read.") {
            markAppAlertReadResponse(it, alertId).message ?: "Alert marked as read."
        }
    }

    // Arming needs what Home's protection button needs: a complete profile and an active
    // subscription.
    fun armProtection(mode: ProtectionMode) {
        // Refusing also leaves the protection-mode screen for Home, where errorMessage is shown.
        if (!protectionFeaturesAvailable()) {
            errorMessage.value = "An active subscription and a complete profile are required before protection can be armed."
            goHome()
            return
        }
        // Order matters: the mode and armed flag are stored and the change recorded before the
        // service starts. protectionStatus is then reloaded from storage, so the UI matches what
        // was saved.
        SafetySettingsStorage.saveLastProtectionMode(context, mode)
        SafetySettingsStorage.saveProtectionArmed(context, true)
        ProtectionModeStatusStorage.recordModeChange(context, mode, armed = true, source = "App")
        // Passes the mode by enum name to the foreground service.
        startArmedService(context, mode)
        protectionStatus.value = ProtectionModeStatusStorage.load(context)
    }

    fun disarmProtection() {
        // Keeps the current mode in the record, so disarming changes only the armed flag and the
        // source.
        SafetySettingsStorage.saveProtectionArmed(context, false)
        ProtectionModeStatusStorage.recordModeChange(context, protectionStatus.value.mode, armed = false, source = "App")
        stopArmedService(context)
        protectionStatus.value = ProtectionModeStatusStorage.load(context)
    }

    fun saveSettings(settings: SafetySettings) {
        // Stored before the state changes, so a later refreshHomeState reload gives back the same
        // settings.
        SafetySettingsStorage.save(context, settings)
        safetySettings.value = settings
    }

    // Home's state, read again each time Home shows so changes made on other screens appear. It
    // runs in App's scope, so opening another screen at once (a notification) does not cancel it.
    fun refreshHomeState() = scope.launch {
        // These four local reads happen even when signed out, because the token check comes after
        // them.
        profile.value = ProfileStorage.loadProfile(context)
        pinEnabled.value = SecurityStorage.isPinEnabled(context)
        protectionStatus.value = ProtectionModeStatusStorage.load(context)
        safetySettings.value = SafetySettingsStorage.load(context)
        // Signed out: no subscription, emergency or alert check. subscriptionActive keeps its last
        // value.
        val bearerToken = LoginSessionStorage.getBearerToken(context) ?: return@launch

        // Only a profile equal to a fresh default CustomerProfile is filled from the server. A
        // non-null result is stored and shown; null leaves the empty profile.
        if (profile.value == CustomerProfile()) {
            ProfileBackendSync.fetchFirstAccountProfile(context)?.let { fetched ->
                ProfileStorage.saveProfile(context, fetched)
                profile.value = fetched
            }
        }
        try {
            // Network call on IO. Any exception goes to the catch below.
            val status = withContext(Dispatchers.IO) { fetchSubscriptionStatus(bearerToken) }
            subscriptionActive.value = status.isActive
            subscriptionStatusLabel.value = status.displayStatus
            subscriptionRenewalLabel.value = status.subscription?.currentPeriodEnd
                ?.let { "Renews / ends: $it" }.orEmpty()
            // Clears only this function's own failure text after a later success. Any other
            // message set meanwhile stays.
            if (errorMessage.value == UNREACHABLE_MESSAGE) errorMessage.value = null
        } catch (e: Exception) {
            // Like the shortcut's check, a failed status check counts as no active subscription.
            subscriptionActive.value = false
            // Failure also blanks the renewal label, so no stale date shows beside "Subscription
            // Check Failed".
            subscriptionStatusLabel.value = "Subscription Check Failed"
            subscriptionRenewalLabel.value = ""
            // serverErrorMessage's text when it gives one, otherwise the connection message above.
            errorMessage.value = serverErrorMessage(e) ?: UNREACHABLE_MESSAGE
        }
        // A blank vehicle id means no status request, and emergencyActive keeps its value.
        val vehicleId = profile.value.vehicleId
        if (vehicleId.isNotBlank()) {
            // Not taken when an activation or deactivation changed the state since this request
            // went out: its answer would be older than theirs.
            val emergencyActiveAtRequest = emergencyActive.value
            // Failures are dropped silently. Example: the request goes out while emergencyActive
            // is false, an activation then sets it true, and the answer says false; since true
            // differs from false at request time, the answer is ignored.
            runCatching { withContext(Dispatchers.IO) { fetchEmergencyStatus(vehicleId) } }
                .onSuccess { if (emergencyActive.value == emergencyActiveAtRequest) emergencyActive.value = it.emergencyState.emergencyActive }
        }
        // Reached after both a failed and a successful subscription check, so alerts still load
        // when the status call fails.
        refreshAppAlerts(context, appAlertsLoading, appAlertsMessage, appAlerts)
    }

    // Also when the crash countdown or the emergency screen opens: they show over the PIN lock, so
    // Home may not have shown yet, and the emergency they raise needs the subscription state.
    LaunchedEffect(currentScreen.value) {
        // Each entry to these screens launches a refresh in App's scope. Leaving the screen
        // cancels this effect but not the refresh it launched.
        if (currentScreen.value in listOf(AppScreen.HOME, AppScreen.CRASH_COUNTDOWN, AppScreen.EMERGENCY)) refreshHomeState()
    }

    // The handled callback runs right after opening, so the parameter can go back to false. That
    // change relaunches this effect, which then does nothing.
    LaunchedEffect(launchCrashCountdown) {
        if (launchCrashCountdown) {
            // Opens without a protection check. The gate is applied later, when
            // activateEmergencyEvent runs.
            openCrashCountdown()
            onCrashCountdownHandled()
        }
    }

    // Only the screen changes here. Any event is chosen on the emergency screen itself.
    LaunchedEffect(launchEmergencyFromNotification) {
        if (launchEmergencyFromNotification) {
            currentScreen.value = AppScreen.EMERGENCY
            onEmergencyNotificationHandled()
        }
    }

    // A tapped push opens the screen it names; the PIN lock covers it like any other screen.
    LaunchedEffect(openTrustedCircleFromPush) {
        if (openTrustedCircleFromPush) {
            currentScreen.value = AppScreen.TRUSTED_CIRCLE
            onTrustedCirclePushHandled()
        }
    }

    LaunchedEffect(openActiveAlertsFromPush) {
        if (openActiveAlertsFromPush) {
            currentScreen.value = AppScreen.ACTIVE_ALERTS
            onActiveAlertsPushHandled()
        }
    }

    // Also runs once at first composition, repeating the initial read above.
    LaunchedEffect(deviceAdminRefreshSignal) {
        deviceLockAdminActive.value = DeviceLockManager.isDeviceAdminActive(context)
    }

    // Also runs at first composition, where it matches appLocked's initial value. Each later
    // signal change locks again, but only while a PIN is set.
    LaunchedEffect(backgroundLockSignal) {
        if (SecurityStorage.isPinEnabled(context)) appLocked.value = true
    }

    // While locked, every screen gives way to the PIN lock except the emergency and crash
    // countdown screens: they show over the device lock screen and must stay in view.
    LaunchedEffect(appLocked.value, currentScreen.value) {
        // Keyed on both values, so it runs on locking and on every navigation while locked. That
        // includes the jump to PIN_LOCK itself, which the PIN_LOCK check then leaves alone.
        val screen = currentScreen.value
        if (appLocked.value && screen != AppScreen.PIN_LOCK && screen != AppScreen.EMERGENCY && screen != AppScreen.CRASH_COUNTDOWN) {
            // Saves the covered screen so the right PIN can return there.
            lockedScreen.value = screen
            currentScreen.value = AppScreen.PIN_LOCK
        }
    }

    // The emergency and crash countdown screens show over the lock screen and keep the screen on
    // while either is shown; keyed on that, so moving from one to the other keeps the mode on.
    val lockScreenModeShown = currentScreen.value == AppScreen.EMERGENCY || currentScreen.value == AppScreen.CRASH_COUNTDOWN
    // Keyed on the Boolean, not the screen: moving between the emergency and countdown screens
    // keeps the key true, so nothing is disposed. On a change from true to false, the old effect's
    // onDispose deactivates the mode.
    DisposableEffect(lockScreenModeShown) {
        if (lockScreenModeShown) onActivateLockScreenMode()
        // Also runs when App leaves the composition while either screen is shown. The captured
        // value ensures deactivation only follows an activation.
        onDispose { if (lockScreenModeShown) onDeactivateLockScreenMode() }
    }

    // Reads the current list and settings at call time and passes the state objects, so the popup
    // logic can write back the popup, screen and last-shown ids.
    fun showNewAppAlert() = showNewAppAlertPopup(
        context, appAlerts.value, safetySettings.value, currentScreen, popupAlert, lastPopupAlertId,
        lastAudibleAlertId, lastAudibleAlertSoundAtMs, silentThreatPopupSuppressedUntil
    )

    // Every refresh of the alerts (Home, Active Alerts, after an emergency) may bring a new one.
    LaunchedEffect(appAlerts.value) { showNewAppAlert() }

    // While signed in the alerts are fetched again every 30 s; this also repeats a due tone.
    LaunchedEffect(Unit) {
        // Cancelled with App's composition. Each pass waits first, so the first timed refresh
        // comes 30 s after start.
        while (true) {
            // Waits on the main looper's clock (Dispatchers.Main), not on a background timer thread.
            withContext(Dispatchers.Main) { delay(30_000) }
            // Signed-out passes do nothing but wait again.
            if (LoginSessionStorage.getBearerToken(context) != null) {
                // refreshAppAlerts is awaited before showNewAppAlert runs. The direct call covers
                // a refresh that brings back an equal list, which does not relaunch the list-keyed
                // effect.
                refreshAppAlerts(context, appAlertsLoading, appAlertsMessage, appAlerts)
                showNewAppAlert()
            }
        }
    }

    // The system back gesture does what each screen's Back does; the PIN lock is not skipped.
    BackHandler(enabled = currentScreen.value != AppScreen.HOME && currentScreen.value != AppScreen.PIN_LOCK) {
        // The countdown is cancelled and reset rather than left running, matching its Cancel
        // button. Every other screen goes Home.
        if (currentScreen.value == AppScreen.CRASH_COUNTDOWN) cancelCrashCountdown() else goHome()
    }

    // Read once per recomposition and shared by Home, settings and the protection-mode screen.
    val status = protectionStatus.value
    // Formatted again on every recomposition of App.
    val protectionChangedAtLabel = changedAtLabel(status.changedAtMillis)

    when (currentScreen.value) {
        // Home reads errorMessage too, so messages from the emergency flow and from
        // refreshHomeState both appear here.
        AppScreen.HOME -> HomeScreen(
            isLoading = isLoading.value,
            errorMessage = errorMessage.value,
            profileComplete = profile.value.isComplete,
            profileName = "${profile.value.firstName} ${profile.value.lastName}".trim(),
            vehicleLabel = with(profile.value) {
                // Blank parts are dropped before joining. With make and registration set and model
                // blank, the label is the make, one space, then the registration.
                listOf(vehicleMake, vehicleModel, vehicleRegistration).filter { it.isNotBlank() }.joinToString(" ")
            },
            pinEnabled = pinEnabled.value,
            protectionArmed = status.armed,
            protectionModeLabel = ProtectionModeLabels.shortLabel(status.mode),
            protectionModeChangedAtLabel = protectionChangedAtLabel,
            protectionModeSourceLabel = status.source,
            subscriptionActive = subscriptionActive.value,
            subscriptionStatusLabel = subscriptionStatusLabel.value,
            subscriptionRenewalLabel = subscriptionRenewalLabel.value,
            onActivate = { currentScreen.value = AppScreen.EMERGENCY },
            onToggleProtection = {
                if (status.armed) disarmProtection() else currentScreen.value = AppScreen.PROTECTION_MODE
            },
            onOpenSubscription = { currentScreen.value = AppScreen.SUBSCRIPTION },
            onOpenSafetySettings = { currentScreen.value = AppScreen.SAFETY_SETTINGS },
            onOpenDeveloperMode = { currentScreen.value = AppScreen.DEVELOPER },
            onOpenProfileSetup = { currentScreen.value = AppScreen.PROFILE_SETUP },
            onOpenQrCode = { currentScreen.value = AppScreen.QR_CODE },
            onOpenProfileLock = { currentScreen.value = AppScreen.PIN_SETUP },
            activeAlertCount = appAlerts.value.size,
            onOpenMyAccount = { currentScreen.value = AppScreen.MY_ACCOUNT },
            onOpenCommunityWatch = { currentScreen.value = AppScreen.COMMUNITY_WATCH },
            onOpenActiveAlerts = { currentScreen.value = AppScreen.ACTIVE_ALERTS },
            onOpenTrustedCircle = { currentScreen.value = AppScreen.TRUSTED_CIRCLE },
            onOpenFaq = { currentScreen.value = AppScreen.FAQ }
        )

        // The event type picked here becomes activateEmergencyEvent's triggerSource, which trims
        // and upper-cases it.
        AppScreen.EMERGENCY -> EmergencyScreen(
            vehicleId = profile.value.vehicleId,
            emergencyActive = emergencyActive.value,
            showSilentPanicOnOpen = showSilentPanicOnEmergencyOpen.value,
            hiddenTapTriggerEnabled = safetySettings.value.hiddenTapTriggerEnabled,
            isLoading = isLoading.value,
            errorMessage = errorMessage.value,
            protectionMode = status.mode,
            masterAlertsEnabled = safetySettings.value.masterAlertsEnabled,
            onDeactivate = {
                scope.launch {
                    // Called with the shared state, so its result shows on whichever screen reads
                    // that state.
                    deactivateEmergency(
                        context = context,
                        vehicleId = profile.value.vehicleId,
                        isLoading = isLoading,
                        errorMessage = errorMessage,
                        emergencyActive = emergencyActive,
                        showSilentPanicOnEmergencyOpen = showSilentPanicOnEmergencyOpen,
                        currentScreen = currentScreen
                    )
                }
            },
            onEmergencyEventSelected = { eventType ->
                scope.launch {
                    // Every flag is read here at selection time. A subscription check still
                    // running counts as inactive, and activateEmergencyEvent refuses with its own
                    // message.
                    activateEmergencyEvent(
                        profileComplete = profile.value.isComplete,
                        vehicleId = profile.value.vehicleId,
                        subscriptionActive = subscriptionActive.value,
                        scope = scope,
                        errorMessage = errorMessage,
                        currentScreen = currentScreen,
                        safetySettings = safetySettings,
                        context = context,
                        isLoading = isLoading,
                        silentThreatPopupSuppressedUntil = silentThreatPopupSuppressedUntil,
                        popupAlert = popupAlert,
                        emergencyActive = emergencyActive,
                        appAlertsLoading = appAlertsLoading,
                        appAlertsMessage = appAlertsMessage,
                        appAlerts = appAlerts,
                        lastAudibleAlertId = lastAudibleAlertId,
                        lastAudibleAlertSoundAtMs = lastAudibleAlertSoundAtMs,
                        lastPopupAlertId = lastPopupAlertId,
                        profile = profile,
                        showSilentPanicOnEmergencyOpen = showSilentPanicOnEmergencyOpen,
                        deviceLockAdminActive = deviceLockAdminActive,
                        triggerSource = eventType
                    )
                }
            },
            onBackToHome = { goHome() }
        )

        // Keyed on Unit: the effect is set up each time the developer screen enters the
        // composition and disposed when another screen replaces it.
        AppScreen.DEVELOPER -> {
            DisposableEffect(Unit) { CrashMonitorDisposable(crashManager, currentScreen) }
            // Readings come from the last status the manager reported to onStatusChanged.
            val readings = crashStatus.value
            DeveloperScreen(
                isMonitoring = readings.isMonitoring,
                stateLabel = readings.stateLabel,
                impactValue = readings.impactValue,
                rotationValue = readings.rotationValue,
                speedKmh = readings.speedKmh,
                crashScore = readings.crashScore,
                onStartMonitoring = { startCrashMonitoring() },
                onStopMonitoring = { crashManager.stopMonitoring() },
                onBack = { goHome() },
                // The crash callback is set by startMonitoring, so a simulated crash starts it first.
                onSimulateCrash = {
                    startCrashMonitoring()
                    crashManager.simulateCrash()
                },
                onActivateEmergency = {
                    if (!protectionFeaturesAvailable()) {
                        // Same gate as arming protection. The message shows on this screen's
                        // shared errorMessage reader, Home.
                        errorMessage.value = "An active subscription and a complete profile are required before emergency features can be used."
                    } else {
                        // Goes through callBackend with the shared isLoading and errorMessage, so
                        // it needs a bearer token, unlike activateEmergencyEvent.
                        callBackend(isLoading, errorMessage, "Failed to activate emergency.") {
                            // Sends the vehicle id with activatedBy "developer_test" and no
                            // location.
                            val response = activateBasicEmergencyResponse(profile.value.vehicleId, activatedBy = "developer_test")
                            // Written on the IO dispatcher inside callBackend.
                            emergencyActive.value = response.emergencyState.emergencyActive
                            response.message ?: "Emergency activated."
                        }
                    }
                },
                onDeactivateEmergency = {
                    scope.launch {
                        // Same deactivation as the emergency screen's, with the same shared state.
                        deactivateEmergency(
                            context = context,
                            vehicleId = profile.value.vehicleId,
                            isLoading = isLoading,
                            errorMessage = errorMessage,
                            emergencyActive = emergencyActive,
                            showSilentPanicOnEmergencyOpen = showSilentPanicOnEmergencyOpen,
                            currentScreen = currentScreen
                        )
                    }
                },
                smsTestMessage = smsTestMessage.value,
                onSendTestSms = { smsTestMessage.value = EmergencySmsManager.sendDeveloperTestSms(context) }
            )
        }

        // Every settings change goes through saveSettings, which stores it before updating the
        // state.
        AppScreen.SAFETY_SETTINGS -> SafetySettingsScreen(
            settings = safetySettings.value,
            protectionArmed = status.armed,
            activeProtectionModeLabel = ProtectionModeLabels.shortLabel(status.mode),
            onSettingsChanged = { saveSettings(it) },
            deviceLockAdminActive = deviceLockAdminActive.value,
            onLockPhoneAfterSilentThreatChanged = { saveSettings(safetySettings.value.copy(lockPhoneAfterSilentThreat = it)) },
            onEnableDeviceAdmin = {
                onIgnoreNextBackgroundLock()
                onRequestDeviceAdmin()
            },
            onToggleProtection = { disarmProtection() },
            onChooseProtectionMode = { currentScreen.value = AppScreen.PROTECTION_MODE },
            onBack = { goHome() }
        )

        // Arming from here goes through armProtection's profile and subscription gate. Disarming
        // has no gate.
        AppScreen.PROTECTION_MODE -> ProtectionModeScreen(
            protectionArmed = status.armed,
            selectedMode = status.mode,
            lastChangedAtLabel = protectionChangedAtLabel,
            lastChangedSourceLabel = status.source,
            onArmMode = { armProtection(it) },
            onDisarm = { disarmProtection() },
            onBack = { goHome() }
        )

        // Keyed on Unit, so alerts are refreshed each time this screen enters the composition.
        AppScreen.ACTIVE_ALERTS -> {
            LaunchedEffect(Unit) { refreshAppAlertsNow() }
            ActiveAlertsScreen(
                isLoading = appAlertsLoading.value,
                message = appAlertsMessage.value,
                alerts = appAlerts.value,
                onRefresh = { refreshAppAlertsNow() },
                onMarkRead = { markAlertRead(it) },
                onDismiss = { alertId ->
                    changeAppAlert("Failed to dismiss the alert.") {
                        // A successful dismiss is followed by a fresh fetch of the active list.
                        dismissAppAlertResponse(it, alertId).message ?: "Alert dismissed."
                    }
                },
                onBack = { goHome() }
            )
        }

        // Loaded on each entry, because the effect is keyed on Unit inside this branch.
        AppScreen.TRUSTED_CIRCLE -> {
            LaunchedEffect(Unit) { refreshTrustedCircle() }
            TrustedCircleScreen(
                isLoading = trustedLoading.value,
                message = trustedMessage.value,
                members = trustedMembers.value,
                onRefresh = { refreshTrustedCircle() },
                onInvite = { name, phone, email, role ->
                    changeTrustedCircle("Failed to send the invite.") {
                        // The server's message, or the local default when it gives none.
                        inviteTrustedCircleMemberResponse(it, name, phone, email, role).message ?: "Invite sent."
                    }
                },
                onApprove = { memberId ->
                    changeTrustedCircle("Failed to approve the invite.") {
                        // Each trusted-circle action re-fetches the member list afterwards through
                        // changeTrustedCircle.
                        approveTrustedCircleMemberResponse(it, memberId).message ?: "Invite approved."
                    }
                },
                onRemove = { memberId ->
                    changeTrustedCircle("Failed to remove the trusted contact.") {
                        // A failure shows the text passed here, unless serverErrorMessage gives
                        // one.
                        removeTrustedCircleMemberResponse(it, memberId).message ?: "Trusted contact removed."
                    }
                },
                onBack = { goHome() }
            )
        }

        // Has no state of its own, only a way back.
        AppScreen.FAQ -> FaqScreen(onBack = { goHome() })

        // The screen drives the timing: each tick lowers the shared count by one, and the finish
        // callback hands off to onCountdownFinished.
        AppScreen.CRASH_COUNTDOWN -> CrashCountdownScreen(
            secondsLeft = countdownSeconds.intValue,
            countdownRunning = countdownRunning.value,
            isLoading = isLoading.value,
            errorMessage = errorMessage.value,
            onTick = { countdownSeconds.intValue = countdownSeconds.intValue - 1 },
            onFinished = {
                scope.launch {
                    // Receives activateEmergencyEvent's inputs plus the two countdown states, read
                    // at the moment the countdown ends.
                    onCountdownFinished(
                        countdownRunning = countdownRunning,
                        countdownSeconds = countdownSeconds,
                        profileComplete = profile.value.isComplete,
                        vehicleId = profile.value.vehicleId,
                        subscriptionActive = subscriptionActive.value,
                        scope = scope,
                        errorMessage = errorMessage,
                        currentScreen = currentScreen,
                        safetySettings = safetySettings,
                        context = context,
                        isLoading = isLoading,
                        silentThreatPopupSuppressedUntil = silentThreatPopupSuppressedUntil,
                        popupAlert = popupAlert,
                        emergencyActive = emergencyActive,
                        appAlertsLoading = appAlertsLoading,
                        appAlertsMessage = appAlertsMessage,
                        appAlerts = appAlerts,
                        lastAudibleAlertId = lastAudibleAlertId,
                        lastAudibleAlertSoundAtMs = lastAudibleAlertSoundAtMs,
                        lastPopupAlertId = lastPopupAlertId,
                        profile = profile,
                        showSilentPanicOnEmergencyOpen = showSilentPanicOnEmergencyOpen,
                        deviceLockAdminActive = deviceLockAdminActive
                    )
                }
            },
            onCancel = { cancelCrashCountdown() }
        )
        // onBeforePickDocument is MainActivity's onIgnoreNextBackgroundLock, the same pairing used
        // before printing and before requesting device admin.
        AppScreen.PROFILE_SETUP -> ProfileSetupScreen(
            profile = profile.value,
            isLoading = isLoading.value,
            onBeforePickDocument = onIgnoreNextBackgroundLock,
            onSave = { edited ->
                val saved = if (edited.vehicleId.isBlank()) edited.copy(vehicleId = VehicleIdGenerator.generate()) else edited
                ProfileStorage.saveProfile(context, saved)
                profile.value = saved
                // The local save stands whatever the sync does; its outcome shows on Home.
                scope.launch {
                    // The profile is already stored and shown. Home opens at once while this sync
                    // runs in App's scope.
                    syncProfileToBackend(saved, context)
                    // A null save result leaves errorMessage unchanged. Otherwise its message
                    // replaces whatever Home was showing.
                    ProfileBackendSync.latestSaveResultState.value?.let { errorMessage.value = it.message }
                }
                goHome()
            },
            onBack = { goHome() }
        )
        // Printing may take the app to the background, so the next background lock is waived
        // first.
        AppScreen.QR_CODE -> QrCodeScreen(profile = profile.value, onBeforePrint = onIgnoreNextBackgroundLock, onBack = { goHome() })
        // The Boolean from verifyPin goes back to the screen. A wrong PIN changes no state, so the
        // app stays locked.
        AppScreen.PIN_LOCK -> PinLockScreen(onSubmit = { pin ->
            SecurityStorage.verifyPin(context, pin).also {
                // Unlocking clears appLocked before the return, so the lock effect does not cover
                // the restored screen again.
                if (it) {
                    appLocked.value = false
                    // Returns to the screen the lock covered, or HOME if the lock was the first
                    // screen.
                    currentScreen.value = lockedScreen.value
                }
            }
        })
        // Setting a PIN does not lock the app now. appLocked turns true only on the next
        // background signal or a new launch.
        AppScreen.PIN_SETUP -> PinSetupScreen(
            pinEnabled = pinEnabled.value,
            onSavePin = {
                SecurityStorage.setPin(context, it)
                pinEnabled.value = true
                goHome()
            },
            onRemovePin = {
                SecurityStorage.clearPin(context)
                pinEnabled.value = false
                goHome()
            },
            onBack = { goHome() }
        )
        // The account fields are read from storage on every recomposition of this screen.
        AppScreen.MY_ACCOUNT -> MyAccountScreen(
            name = "${LoginSessionStorage.getAccountFirstName(context)} ${LoginSessionStorage.getAccountLastName(context)}".trim(),
            email = LoginSessionStorage.getAccountEmail(context),
            phoneNumber = LoginSessionStorage.getAccountPhoneNumber(context),
            accountId = LoginSessionStorage.getAccountId(context),
            onSignOut = {
                LoginSessionStorage.logout(context)
                context.startActivity(Intent(context, LoginActivity::class.java))
                (context as? Activity)?.finish()
            },
            onBack = { goHome() }
        )
        // These states live inside this branch, so they are dropped when another screen shows and
        // start empty on the next visit.
        AppScreen.SUBSCRIPTION -> {
            val subscription = remember { mutableStateOf<SubscriptionStatusResponse?>(null) }
            val subscriptionLoading = remember { mutableStateOf(false) }
            val subscriptionMessage = remember { mutableStateOf<String?>(null) }
            // When the response has no message, orEmpty returns an empty string, and that replaces
            // the previous message rather than keeping it.
            fun refreshSubscription() = callBackend(subscriptionLoading, subscriptionMessage, "Failed to load your subscription.") {
                fetchSubscriptionStatus(it).also { response -> subscription.value = response }.message.orEmpty()
            }
            // Fetches once per entry to the subscription screen.
            LaunchedEffect(Unit) { refreshSubscription() }
            SubscriptionScreen(
                isLoading = subscriptionLoading.value,
                message = subscriptionMessage.value,
                status = subscription.value,
                onRefresh = { refreshSubscription() },
                onBack = { goHome() }
            )
        }
        // Branch-local like the subscription screen's: groups, the managed id and its lists reset
        // on each visit.
        AppScreen.COMMUNITY_WATCH -> {
            val groups = remember { mutableStateOf<List<CommunityWatchGroup>>(emptyList()) }
            val managedGroupId = remember { mutableStateOf<Int?>(null) }
            val joinRequests = remember { mutableStateOf<List<CommunityWatchJoinRequestStatus>>(emptyList()) }
            val groupMembers = remember { mutableStateOf<List<CommunityWatchMember>>(emptyList()) }
            val communityLoading = remember { mutableStateOf(false) }
            val communityMessage = remember { mutableStateOf<String?>(null) }
            // A community call (if any), then the nearby groups and the managed group's requests and
            // members again, so the screen shows the server's view.
            fun changeCommunity(failureMessage: String, call: suspend (bearerToken: String) -> String?) =
                callBackend(communityLoading, communityMessage, failureMessage) { token ->
                    val text = call(token)
                    // Nearby groups are found from the best last known location, fetched again on
                    // every community change.
                    val nearby = fetchCommunityGroups(token, getBestLastKnownLocation(context))
                    groups.value = nearby.groups
                    // The managed group stays selected only if it is still in the nearby list and
                    // the user is still an approved admin of it; otherwise the selection is
                    // cleared.
                    val managed = nearby.groups.firstOrNull { it.id == managedGroupId.value && it.isApprovedAdmin() }?.id
                    managedGroupId.value = managed
                    // When no group is managed, the request and member lists keep their last
                    // values but managedGroup becomes null.
                    if (managed != null) {
                        joinRequests.value = fetchCommunityWatchGroupJoinRequests(token, managed).requests
                        groupMembers.value = fetchCommunityWatchGroupMembers(token, managed).members
                    }
                    // The action's own text takes precedence; a plain reload (a call returning
                    // null) shows the groups response's message.
                    text ?: nearby.message
                }
            // With no managed group, the let body is skipped and nothing is sent.
            fun changeManagedGroup(failureMessage: String, call: suspend (bearerToken: String, groupId: Int) -> String?) =
                managedGroupId.value?.let { groupId -> changeCommunity(failureMessage) { call(it, groupId) } }
            // The first load is a change with a null call, so only the fetches run.
            LaunchedEffect(Unit) { changeCommunity("Failed to load community groups.") { null } }
            CommunityWatchScreen(
                isLoading = communityLoading.value,
                message = communityMessage.value,
                groups = groups.value,
                managedGroup = groups.value.firstOrNull { it.id == managedGroupId.value },
                joinRequests = joinRequests.value,
                members = groupMembers.value,
                onRefresh = { changeCommunity("Failed to load community groups.") { null } },
                onRequestJoin = { groupId, text ->
                    changeCommunity("Failed to send the join request.") {
                        // The join request carries the vehicle id, a fresh location and the user's
                        // text.
                        requestJoinCommunityWatchGroupResponse(it, groupId, profile.value.vehicleId, getBestLastKnownLocation(context), text)
                            .message ?: "Join request sent."
                    }
                },
                onRequestNewGroup = { name, type, province, city, suburb, area, description ->
                    changeCommunity("Failed to send the new group request.") {
                        // The final argument is passed as an empty string.
                        requestNewCommunityWatchGroupResponse(
                            it, name, type, province, city, suburb, area, description,
                            profile.value.vehicleId, getBestLastKnownLocation(context), ""
                        ).message ?: "New group request sent."
                    }
                },
                onManageGroup = { groupId ->
                    managedGroupId.value = groupId
                    changeCommunity("Failed to load the group's members and join requests.") { null }
                },
                onApproveRequest = { requestId, makeAdmin ->
                    changeManagedGroup("Failed to approve the join request.") { token, groupId ->
                        approveCommunityWatchJoinRequestResponse(token, groupId, requestId, makeAdmin).message ?: "Join request approved."
                    }
                },
                onRejectRequest = { requestId ->
                    changeManagedGroup("Failed to reject the join request.") { token, groupId ->
                        rejectCommunityWatchJoinRequestResponse(token, groupId, requestId).message ?: "Join request rejected."
                    }
                },
                onChangeRole = { memberId, role ->
                    changeManagedGroup("Failed to change the member's role.") { token, groupId ->
                        updateCommunityWatchMemberRoleResponse(token, groupId, memberId, role).message ?: "Member role updated."
                    }
                },
                onAddContact = { name, phone, type ->
                    changeManagedGroup("Failed to add the alert contact.") { token, groupId ->
                        addCommunityContactResponse(token, groupId, name, phone, type).message ?: "Alert contact added."
                    }
                },
                onBack = { goHome() }
            )
        }
        // Keyed on Unit: set up when the popup screen enters the composition and disposed when it
        // leaves.
        AppScreen.ALERT_POPUP -> {
            DisposableEffect(Unit) { AlertSoundStopDisposable() }
            // The popup's id is used to find the same alert in the refreshed list.
            val shownId = popupAlert.value?.id
            AlertPopupScreen(
                // The list's copy once it is refreshed, so a mark read shows.
                alert = appAlerts.value.firstOrNull { it.id == shownId } ?: popupAlert.value,
                isLoading = appAlertsLoading.value,
                message = appAlertsMessage.value,
                onOpenActiveAlerts = { currentScreen.value = AppScreen.ACTIVE_ALERTS },
                onMarkRead = { markAlertRead(it) },
                onClose = { goHome() }
            )
        }
    }
}

/**
 * A value of zero or below means no change has been recorded, for example the 0 of a record never
 * written.
 */
private fun changedAtLabel(changedAtMillis: Long): String =
    if (changedAtMillis <= 0L) {
        "Not changed yet"
    } else {
        // Day without padding, short month name, year and 24-hour time, in the device's default
        // locale and time zone. A new formatter is made on each call.
        SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault()).format(Date(changedAtMillis))
    }

/** Starts the armed protection service the way the launcher shortcuts do. */
private fun startArmedService(context: Context, mode: ProtectionMode) {
    // The mode travels as its enum name under EXTRA_PROTECTION_MODE with ACTION_START.
    val serviceIntent = Intent(context, LorleRenArmedService::class.java).apply {
        action = LorleRenArmedService.ACTION_START
        putExtra(LorleRenArmedService.EXTRA_PROTECTION_MODE, mode.name)
    }
    // Started as a foreground service through ContextCompat, which uses the foreground-start call
    // on platform versions that require it.
    ContextCompat.startForegroundService(context, serviceIntent)
}

private fun stopArmedService(context: Context) {
    // Stopping is a plain start request with ACTION_STOP, so the running service gets the stop
    // through its start-command path.
    val serviceIntent = Intent(context, LorleRenArmedService::class.java).apply {
        action = LorleRenArmedService.ACTION_STOP
    }
    // A plain startService is used, since this intent only asks the service to stop.
    context.startService(serviceIntent)
}
