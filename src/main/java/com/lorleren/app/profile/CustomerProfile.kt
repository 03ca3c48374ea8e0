/*
 * Holds a customer's personal, medical, insurance, vehicle and emergency-contact details as one
 * immutable value, and derives from those fields whether the profile is complete enough to count
 * as filled in.
 */
package com.lorleren.app.profile

/**
 * A no-argument instance is an empty profile, because every field defaults to an empty string,
 * false or an empty list; emergencyContacts instead starts with two default EmergencyContact
 * entries.
 */
data class CustomerProfile(
    val firstName: String = "",
    val lastName: String = "",
    val idNumber: String = "",
    val phoneNumber: String = "",
    val email: String = "",
    val bloodType: String = "",
    val allergies: String = "",
    val criticalConditions: String = "",
    val currentMedications: String = "",
    val medicalAidName: String = "",
    val medicalAidNumber: String = "",
    val medicalAidPlanName: String = "",
    val doctorName: String = "",
    val doctorPhone: String = "",
    val insuranceCompany: String = "",
    val insurancePolicyNumber: String = "",
    val insuranceClaimsPhone: String = "",
    val insuranceBrokerName: String = "",
    val insuranceBrokerPhone: String = "",
    val roadsideAssistNumber: String = "",
    val insuranceNotes: String = "",
    val medicalAidPartnerCode: String = "",
    val insurancePartnerCode: String = "",
    val cpfPartnerCode: String = "",
    val securityPartnerCode: String = "",
    val logisticsPartnerCode: String = "",
    val insuranceMemberNumber: String = "",
    val insurancePlanName: String = "",
    val medicalAidLinkConsent: Boolean = false,
    val insuranceLinkConsent: Boolean = false,
    val emergencyContacts: List<EmergencyContact> = listOf(
        EmergencyContact(),
        EmergencyContact(),
    ),
    val vehicleId: String = "",
    val vehicleMake: String = "",
    val vehicleModel: String = "",
    val vehicleRegistration: String = "",
    val vehicleColour: String = "",
    val emergencyDocuments: List<EmergencyDocument> = emptyList(),
    val consentAccepted: Boolean = false,
) {
    // Recomputed on each read; email, medical aid, insurance, partner codes, documents and
    // vehicleColour never affect it.
    val isComplete: Boolean
        get() {
            // A contact counts only when both name and phone are non-blank, and an empty list
            // gives false.
            val hasActiveContact = emergencyContacts.any { contact ->
                contact.name.isNotBlank() && contact.phone.isNotBlank()
            }

            // All eight required text fields must be non-blank, so whitespace-only values count as
            // missing; for example, a profile filled in everywhere except consentAccepted still
            // returns false.
            return !(firstName.isBlank() ||
                lastName.isBlank() ||
                phoneNumber.isBlank() ||
                bloodType.isBlank() ||
                !hasActiveContact ||
                vehicleId.isBlank() ||
                vehicleMake.isBlank() ||
                vehicleModel.isBlank() ||
                vehicleRegistration.isBlank() ||
                !consentAccepted)
        }
}
