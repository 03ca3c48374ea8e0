/*
 * Hosts the Compose App inside the app theme and turns launch intents and lifecycle events into
 * observable state for it. Boolean flags are read from intent extras in onCreate and onNewIntent,
 * and each is reset to false only through the matching handled callback passed to App. Two integer
 * counters act as signals whose value matters only in that it changed: onStop bumps
 * backgroundLockSignal unless asked to skip once, and onResume or a finished device-admin request
 * bumps deviceAdminRefreshSignal. Lock-screen window mode is switched on and off through
 * callbacks.
 */
package com.lorleren.app

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.lorleren.app.push.LorleRenFirebaseMessagingService.Companion.EXTRA_OPEN_ACTIVE_ALERTS_FROM_PUSH
import com.lorleren.app.push.LorleRenFirebaseMessagingService.Companion.EXTRA_OPEN_TRUSTED_CIRCLE_FROM_PUSH
import com.lorleren.app.security.DeviceLockManager
import com.lorleren.app.ui.theme.LorleRenTheme

class MainActivity : ComponentActivity() {
    /**
     * A plain field, not Compose state, so setting it causes no recomposition;
     * onIgnoreNextBackgroundLock sets it and the next onStop consumes it.
     */
    private var ignoreNextBackgroundLock = false

    /**
     * The result callback is empty, so grants and denials are not acted on here.
     */
    private val permissionsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {}

    /**
     * Held in Compose state so that writes from onNewIntent or the handled callbacks rerun the
     * setContent lambda that reads them.
     */
    private var launchCrashCountdown by mutableStateOf(false)
    private var launchEmergencyFromNotification by mutableStateOf(false)
    private var openTrustedCircleFromPush by mutableStateOf(false)
    private var openActiveAlertsFromPush by mutableStateOf(false)
    /**
     * Each increment yields a new value, for example 0 then 1 after the first counted onStop, so a
     * change can be observed even though the number itself means nothing.
     */
    private var backgroundLockSignal by mutableIntStateOf(0)
    private var deviceAdminRefreshSignal by mutableIntStateOf(0)

    private val deviceAdminLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The result code is not checked, so this runs whether the request was accepted or
        // cancelled.
        deviceAdminRefreshSignal++
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // The safe call plus == true turns a missing intent into false, and an absent extra also
        // gives false.
        launchCrashCountdown = intent?.getBooleanExtra(
            "open_crash_countdown",
            false
        ) == true
        launchEmergencyFromNotification = intent?.getBooleanExtra(
            "open_street_sentinel_emergency",
            false
        ) == true
        openTrustedCircleFromPush = intent?.getBooleanExtra(EXTRA_OPEN_TRUSTED_CIRCLE_FROM_PUSH, false) == true
        openActiveAlertsFromPush = intent?.getBooleanExtra(EXTRA_OPEN_ACTIVE_ALERTS_FROM_PUSH, false) == true

        // Request Permissions
        val permissions = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.SEND_SMS
        )
        // POST_NOTIFICATIONS is only added on API 33 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Runs on every onCreate, including when the activity is recreated.
        permissionsLauncher.launch(permissions.toTypedArray())

        setContent {
            LorleRenTheme {
                App(
                    launchCrashCountdown = launchCrashCountdown,
                    launchEmergencyFromNotification = launchEmergencyFromNotification,
                    openTrustedCircleFromPush = openTrustedCircleFromPush,
                    openActiveAlertsFromPush = openActiveAlertsFromPush,
                    backgroundLockSignal = backgroundLockSignal,
                    deviceAdminRefreshSignal = deviceAdminRefreshSignal,
                    onRequestDeviceAdmin = {
                        deviceAdminLauncher.launch(
                            DeviceLockManager.createEnableDeviceAdminIntent(this)
                        )
                    },
                    onIgnoreNextBackgroundLock = {
                        ignoreNextBackgroundLock = true
                    },
                    onCrashCountdownHandled = {
                        launchCrashCountdown = false
                    },
                    onEmergencyNotificationHandled = {
                        launchEmergencyFromNotification = false
                    },
                    onTrustedCirclePushHandled = {
                        openTrustedCircleFromPush = false
                    },
                    onActiveAlertsPushHandled = {
                        openActiveAlertsFromPush = false
                    },
                    onActivateLockScreenMode = {
                        enableLockScreenMode()
                    },
                    onDeactivateLockScreenMode = {
                        disableLockScreenMode()
                    }
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Also runs after the device-admin result, so one request can bump the counter twice, for
        // example 3 to 4 and then to 5.
        deviceAdminRefreshSignal++
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Each flag is overwritten, so a new intent without an extra clears a flag that had not
        // yet been handled.
        launchCrashCountdown = intent.getBooleanExtra(
            "open_crash_countdown",
            false
        )
        launchEmergencyFromNotification = intent.getBooleanExtra(
            "open_street_sentinel_emergency",
            false
        )
        openTrustedCircleFromPush = intent.getBooleanExtra(EXTRA_OPEN_TRUSTED_CIRCLE_FROM_PUSH, false)
        openActiveAlertsFromPush = intent.getBooleanExtra(EXTRA_OPEN_ACTIVE_ALERTS_FROM_PUSH, false)
    }

    override fun onStop() {
        super.onStop()
        // With the flag set, this stop leaves the counter unchanged and resets the flag, so only
        // the following stop is counted.
        if (ignoreNextBackgroundLock) {
            ignoreNextBackgroundLock = false
            return
        }
        backgroundLockSignal++
    }

    private fun enableLockScreenMode() {
        // setShowWhenLocked and setTurnScreenOn exist only from API 27; below that their window
        // flags do the same.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        // Added on every API level; ALLOW_LOCK_WHILE_SCREEN_ON still lets the device lock while
        // KEEP_SCREEN_ON holds the screen on.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
    }

    private fun disableLockScreenMode() {
        // Undoes the version-specific half of enableLockScreenMode with the same API 27 split.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(false)
            setTurnScreenOn(false)
        } else {
            window.clearFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        // Of the flags added on every API level only KEEP_SCREEN_ON is cleared;
        // FLAG_ALLOW_LOCK_WHILE_SCREEN_ON stays set after enableLockScreenMode.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
