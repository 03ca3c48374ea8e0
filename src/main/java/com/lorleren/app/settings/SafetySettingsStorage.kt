/*
 * Keeps the app's safety settings in one private SharedPreferences file, with one key for each
 * SafetySettings field. load builds a full SafetySettings, using each key's default when that key
 * is absent. save writes every field in one editor batch and then passes the same settings to
 * AlertPreferencesBackendSync. The single-flag getters read one key without building the whole
 * object. Last protection mode and armed state live in the same file but only through their own
 * getter/setter pairs. Defaults are repeated in load and in the single getters, so the two paths
 * agree only while those literals match.
 */
package com.lorleren.app.settings

import android.content.Context
import android.content.SharedPreferences

object SafetySettingsStorage {
    /**
     * Every method opens preferences by this name, so renaming it leaves all earlier stored values
     * unreachable and every read falls back to its default.
     */
    private const val PREFS_NAME = "street_sentinel_safety_settings"

    // Master kill switch plus SMS gates.
    private const val KEY_MASTER_ALERTS = "master_alerts_enabled"
    private const val KEY_SMS_SENDING = "sms_sending_enabled"
    private const val KEY_SMS_RECEIVING_PROCESSING = "sms_receiving_processing_enabled"

    /**
     * Read both by load and by loadAppPopupLoudAlertsEnabled, which must use the same default.
     */
    private const val KEY_APP_POPUP_LOUD_ALERTS = "app_popup_loud_alerts_enabled"

    /**
     * Per-category receive switches, each mapped one-to-one to a SafetySettings field in load and
     * save.
     */
    private const val KEY_RECEIVE_PUSH_ALERTS = "receive_push_alerts"
    private const val KEY_RECEIVE_LOUD_ALERTS = "receive_loud_alerts"
    private const val KEY_RECEIVE_FAMILY_ALERTS = "receive_family_alerts"
    private const val KEY_RECEIVE_COMMUNITY_ALERTS = "receive_community_alerts"
    private const val KEY_RECEIVE_SILENT_THREAT_ALERTS = "receive_silent_threat_alerts"
    private const val KEY_RECEIVE_BREAKDOWN_ALERTS = "receive_breakdown_alerts"
    private const val KEY_RECEIVE_CRASH_ALERTS = "receive_crash_alerts"
    private const val KEY_RECEIVE_MEDICAL_ALERTS = "receive_medical_alerts"
    private const val KEY_RECEIVE_SMS_ALERTS = "receive_sms_alerts"

    private const val KEY_LOCK_SCREEN_BANNER = "lock_screen_banner_enabled"
    private const val KEY_HIDDEN_TAP_TRIGGER = "hidden_tap_trigger_enabled"
    private const val KEY_VOLUME_BUTTON_TRIGGER = "volume_button_trigger_enabled"
    private const val KEY_MANUAL_EMERGENCY_BUTTON = "manual_emergency_button_enabled"
    private const val KEY_CRASH_DETECTION = "crash_detection_enabled"
    private const val KEY_CLOSE_AFTER_SILENT_THREAT = "close_after_silent_threat"
    private const val KEY_LOCK_PHONE_AFTER_SILENT_THREAT = "lock_phone_after_silent_threat"
    private const val KEY_VIBRATE_AFTER_SILENT_ALERT = "vibrate_after_silent_alert"
    private const val KEY_KEEP_QR_MEDICAL = "keep_qr_visible_for_medical"
    private const val KEY_KEEP_QR_CRASH = "keep_qr_visible_for_crash"

    /**
     * Stored as a string rather than a boolean; save trims it, and load turns an absent or null
     * value into an empty string.
     */
    private const val KEY_DO_NOT_SMS_THIS_DEVICE_NUMBER = "do_not_sms_this_device_number"
    /**
     * Neither of these two keys is touched by load or save, so saving settings never resets the
     * protection mode or armed state.
     */
    private const val KEY_LAST_PROTECTION_MODE = "last_protection_mode"
    private const val KEY_PROTECTION_ARMED = "protection_armed"

    /**
     * Every key falls back to true when absent except the volume button trigger and
     * lock-phone-after-silent-threat, which fall back to false. A fresh install therefore starts
     * with nearly everything on.
     */
    fun load(context: Context): SafetySettings {
        val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return SafetySettings(
            masterAlertsEnabled = prefs.getBoolean(KEY_MASTER_ALERTS, true),
            smsSendingEnabled = prefs.getBoolean(KEY_SMS_SENDING, true),
            smsReceivingProcessingEnabled = prefs.getBoolean(KEY_SMS_RECEIVING_PROCESSING, true),
            appPopupLoudAlertsEnabled = prefs.getBoolean(KEY_APP_POPUP_LOUD_ALERTS, true),
            receivePushAlerts = prefs.getBoolean(KEY_RECEIVE_PUSH_ALERTS, true),
            receiveLoudAlerts = prefs.getBoolean(KEY_RECEIVE_LOUD_ALERTS, true),
            receiveFamilyAlerts = prefs.getBoolean(KEY_RECEIVE_FAMILY_ALERTS, true),
            receiveCommunityAlerts = prefs.getBoolean(KEY_RECEIVE_COMMUNITY_ALERTS, true),
            receiveSilentThreatAlerts = prefs.getBoolean(KEY_RECEIVE_SILENT_THREAT_ALERTS, true),
            receiveBreakdownAlerts = prefs.getBoolean(KEY_RECEIVE_BREAKDOWN_ALERTS, true),
            receiveCrashAlerts = prefs.getBoolean(KEY_RECEIVE_CRASH_ALERTS, true),
            receiveMedicalAlerts = prefs.getBoolean(KEY_RECEIVE_MEDICAL_ALERTS, true),
            receiveSmsAlerts = prefs.getBoolean(KEY_RECEIVE_SMS_ALERTS, true),
            lockScreenBannerEnabled = prefs.getBoolean(KEY_LOCK_SCREEN_BANNER, true),
            hiddenTapTriggerEnabled = prefs.getBoolean(KEY_HIDDEN_TAP_TRIGGER, true),
            volumeButtonTriggerEnabled = prefs.getBoolean(KEY_VOLUME_BUTTON_TRIGGER, false),
            manualEmergencyButtonEnabled = prefs.getBoolean(KEY_MANUAL_EMERGENCY_BUTTON, true),
            crashDetectionEnabled = prefs.getBoolean(KEY_CRASH_DETECTION, true),
            closeAppAfterSilentThreat = prefs.getBoolean(KEY_CLOSE_AFTER_SILENT_THREAT, true),
            lockPhoneAfterSilentThreat = prefs.getBoolean(KEY_LOCK_PHONE_AFTER_SILENT_THREAT, false),
            vibrateAfterSilentAlert = prefs.getBoolean(KEY_VIBRATE_AFTER_SILENT_ALERT, true),
            doNotSmsThisDeviceNumber = prefs.getString(KEY_DO_NOT_SMS_THIS_DEVICE_NUMBER, "") ?: "",
            keepQrVisibleForMedical = prefs.getBoolean(KEY_KEEP_QR_MEDICAL, true),
            keepQrVisibleForCrash = prefs.getBoolean(KEY_KEEP_QR_CRASH, true),
        )
    }

    /**
     * All puts share one editor, so they become visible together. apply() updates the in-memory
     * copy at once and writes to disk in the background, so a load straight after sees the new
     * values. The backend sync runs after apply and gets the untrimmed settings object. For
     * example, " 0123 " is stored as "0123" but is passed to the sync as given.
     */
    fun save(context: Context, settings: SafetySettings) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_MASTER_ALERTS, settings.masterAlertsEnabled)
            .putBoolean(KEY_SMS_SENDING, settings.smsSendingEnabled)
            .putBoolean(KEY_SMS_RECEIVING_PROCESSING, settings.smsReceivingProcessingEnabled)
            .putBoolean(KEY_APP_POPUP_LOUD_ALERTS, settings.appPopupLoudAlertsEnabled)
            .putBoolean(KEY_RECEIVE_PUSH_ALERTS, settings.receivePushAlerts)
            .putBoolean(KEY_RECEIVE_LOUD_ALERTS, settings.receiveLoudAlerts)
            .putBoolean(KEY_RECEIVE_FAMILY_ALERTS, settings.receiveFamilyAlerts)
            .putBoolean(KEY_RECEIVE_COMMUNITY_ALERTS, settings.receiveCommunityAlerts)
            .putBoolean(KEY_RECEIVE_SILENT_THREAT_ALERTS, settings.receiveSilentThreatAlerts)
            .putBoolean(KEY_RECEIVE_BREAKDOWN_ALERTS, settings.receiveBreakdownAlerts)
            .putBoolean(KEY_RECEIVE_CRASH_ALERTS, settings.receiveCrashAlerts)
            .putBoolean(KEY_RECEIVE_MEDICAL_ALERTS, settings.receiveMedicalAlerts)
            .putBoolean(KEY_RECEIVE_SMS_ALERTS, settings.receiveSmsAlerts)
            .putBoolean(KEY_LOCK_SCREEN_BANNER, settings.lockScreenBannerEnabled)
            .putBoolean(KEY_HIDDEN_TAP_TRIGGER, settings.hiddenTapTriggerEnabled)
            .putBoolean(KEY_VOLUME_BUTTON_TRIGGER, settings.volumeButtonTriggerEnabled)
            .putBoolean(KEY_MANUAL_EMERGENCY_BUTTON, settings.manualEmergencyButtonEnabled)
            .putBoolean(KEY_CRASH_DETECTION, settings.crashDetectionEnabled)
            .putBoolean(KEY_CLOSE_AFTER_SILENT_THREAT, settings.closeAppAfterSilentThreat)
            .putBoolean(KEY_LOCK_PHONE_AFTER_SILENT_THREAT, settings.lockPhoneAfterSilentThreat)
            .putBoolean(KEY_VIBRATE_AFTER_SILENT_ALERT, settings.vibrateAfterSilentAlert)
            .putString(KEY_DO_NOT_SMS_THIS_DEVICE_NUMBER, settings.doNotSmsThisDeviceNumber.trim())
            .putBoolean(KEY_KEEP_QR_MEDICAL, settings.keepQrVisibleForMedical)
            .putBoolean(KEY_KEEP_QR_CRASH, settings.keepQrVisibleForCrash)
            .apply()
        // Push the alert-type gates to the backend as well.
        AlertPreferencesBackendSync.syncFromSafetySettings(context, settings)
    }

    /**
     * These single-key readers exist for callers that need one gate. Each default must match the
     * one in load (true for all four) or an absent key reads differently on the two paths.
     */
    fun loadMasterAlertsEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_MASTER_ALERTS, true)

    fun loadSmsSendingEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_SMS_SENDING, true)

    fun loadSmsReceivingProcessingEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_SMS_RECEIVING_PROCESSING, true)

    fun loadAppPopupLoudAlertsEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_APP_POPUP_LOUD_ALERTS, true)

    /**
     * Absent key gives JOURNEY's name, which parses back to JOURNEY. A stored string that names no
     * constant, such as one left after an enum constant is renamed, makes valueOf throw;
     * runCatching catches it and JOURNEY is returned instead.
     */
    fun loadLastProtectionMode(context: Context): ProtectionMode {
        val raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_LAST_PROTECTION_MODE, ProtectionMode.JOURNEY.name)
        return runCatching { ProtectionMode.valueOf(raw ?: ProtectionMode.JOURNEY.name) }
            .getOrDefault(ProtectionMode.JOURNEY)
    }

    /**
     * Stores the enum's name, the exact form loadLastProtectionMode passes to valueOf.
     */
    fun saveLastProtectionMode(context: Context, mode: ProtectionMode) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LAST_PROTECTION_MODE, mode.name)
            .apply()
    }

    /**
     * Absent key reads as false, so a fresh install starts unarmed.
     */
    fun loadProtectionArmed(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_PROTECTION_ARMED, false)

    fun saveProtectionArmed(context: Context, armed: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_PROTECTION_ARMED, armed)
            .apply()
    }
}
