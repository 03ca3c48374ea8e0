/*
 * Holds alert, trigger and silent-threat settings as one immutable value; every field has a
 * default, so SafetySettings() builds a complete configuration.
 */
package com.lorleren.app.settings

/**
 * As a data class it gets generated equals and copy, so one setting is changed with copy(field =
 * value); every Boolean defaults to true except volumeButtonTriggerEnabled and
 * lockPhoneAfterSilentThreat.
 */
data class SafetySettings(
    val masterAlertsEnabled: Boolean = true,
    val smsSendingEnabled: Boolean = true,
    val smsReceivingProcessingEnabled: Boolean = true,
    val appPopupLoudAlertsEnabled: Boolean = true,

    val receivePushAlerts: Boolean = true,
    val receiveLoudAlerts: Boolean = true,
    val receiveFamilyAlerts: Boolean = true,
    val receiveCommunityAlerts: Boolean = true,
    val receiveSilentThreatAlerts: Boolean = true,
    val receiveBreakdownAlerts: Boolean = true,
    val receiveCrashAlerts: Boolean = true,
    val receiveMedicalAlerts: Boolean = true,
    val receiveSmsAlerts: Boolean = true,

    val lockScreenBannerEnabled: Boolean = true,

    val hiddenTapTriggerEnabled: Boolean = true,
    val volumeButtonTriggerEnabled: Boolean = false,
    val manualEmergencyButtonEnabled: Boolean = true,
    val crashDetectionEnabled: Boolean = true,

    val closeAppAfterSilentThreat: Boolean = true,
    val lockPhoneAfterSilentThreat: Boolean = false,
    val vibrateAfterSilentAlert: Boolean = true,

    val doNotSmsThisDeviceNumber: String = "",
    val keepQrVisibleForMedical: Boolean = true,
    val keepQrVisibleForCrash: Boolean = true
)
