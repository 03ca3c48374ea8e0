/*
 * Names each screen the app can show as a constant; the enum holds no data or behaviour.
 */
package com.lorleren.app

enum class AppScreen {
    HOME,
    EMERGENCY,
    DEVELOPER,
    CRASH_COUNTDOWN,
    PROFILE_SETUP,
    QR_CODE,
    PIN_LOCK,
    PIN_SETUP,
    SAFETY_SETTINGS,
    PROTECTION_MODE,
    MY_ACCOUNT,
    SUBSCRIPTION,
    COMMUNITY_WATCH,
    ACTIVE_ALERTS,
    TRUSTED_CIRCLE,
    FAQ,
    ALERT_POPUP
}
