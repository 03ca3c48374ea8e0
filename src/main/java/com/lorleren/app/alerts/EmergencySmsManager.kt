package com.lorleren.app.alerts

import android.content.Context
import android.util.Log
import com.lorleren.app.network.CommunityAlertRecipient
import com.lorleren.app.profile.CustomerProfile

/**
 * Local SMS suppression stub.
 *
 * SMS for Street Sentinel is sent by the backend through SMSPortal.
 * This class does not open SmsManager or pass phone numbers to the Android SMS app;
 * it only logs the suppressed requests.
 */
object EmergencySmsManager {

    private const val TAG = "LorleRenSMS"

    fun sendEmergencyAlerts(
        context: Context,
        profile: CustomerProfile,
        triggerSource: String,
        additionalSuppressedPhoneNumbers: List<String> = emptyList()
    ) {
        // Only the count of extra numbers is logged, never the numbers themselves.
        Log.i(
            TAG,
            "Local emergency SMS suppressed. Backend SMSPortal dispatch handles SMS now. " +
                "vehicleId=${profile.vehicleId}, " +
                "triggerSource=$triggerSource, " +
                "extraSuppressed=${additionalSuppressedPhoneNumbers.size}"
        )
    }

    /**
     * Always returns 0, meaning no local messages were sent, whatever the recipient list holds.
     */
    fun sendCommunityThreatAlerts(
        context: Context,
        profile: CustomerProfile,
        eventType: String,
        recipients: List<CommunityAlertRecipient>,
        latitude: Double?,
        longitude: Double?,
        additionalSuppressedPhoneNumbers: List<String> = emptyList()
    ): Int {
        Log.i(
            TAG,
            "Local community SMS suppressed. Backend SMSPortal dispatch handles SMS now. " +
                "vehicleId=${profile.vehicleId}, " +
                "eventType=$eventType, " +
                "recipients=${recipients.size}, " +
                "hasLocation=${latitude != null && longitude != null}, " +
                "extraSuppressed=${additionalSuppressedPhoneNumbers.size}"
        )

        return 0
    }

    /**
     * Developer-only guarded stub.
     *
     * This does not call SmsManager and does not build an Android SMS app URI;
     * it only logs the request and returns a notice for the caller.
     */
    fun sendDeveloperTestSms(
        context: Context,
        destination: String =
            "0825550100"
    ): String {
        // Unlike the other methods, this logs the full destination number.
        Log.i(
            TAG,
            "Developer test SMS blocked locally. Backend SMSPortal dispatch is now the " +
                "production SMS path. destination=$destination"
        )

        // The notice is meant for display to the caller; nothing is sent from the device, whatever
        // destination is passed.
        return "Local phone SMS is disabled. Street Sentinel SMS is now sent by the backend through SMSPortal. " +
            "Test backend SMS using an emergency test while SMS_TEST_MODE=true, then switch SMS_TEST_MODE=false when ready."
    }
}
