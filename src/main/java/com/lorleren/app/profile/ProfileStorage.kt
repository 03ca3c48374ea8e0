/*
 * Stores a CustomerProfile as one JSON string in SharedPreferences and rebuilds it on load.
 * saveProfile flattens the profile, its emergency contacts and its documents into a JSONObject,
 * and loadProfile parses it back, giving any missing key an empty or false default. Both go
 * through profileKey, so the entry used depends on the account id that LoginSessionStorage reports
 * at the moment of each call. Saving under one account and loading under another therefore reads a
 * different slot. Partner codes are trimmed and upper-cased both when written and when read.
 */
package com.lorleren.app.profile

import android.content.Context
import com.lorleren.app.security.LoginSessionStorage
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

object ProfileStorage {

    private const val PREFS_NAME = "street_sentinel_prefs"
    private const val KEY_PROFILE_JSON = "customer_profile_json"

    /**
     * Gives each signed-in account its own entry. For account id 42 the key is
     * customer_profile_json_account_42, while an id of zero or below uses the shared base key.
     */
    private fun profileKey(context: Context): String {
        val accountId = LoginSessionStorage.getAccountId(context)

        return if (accountId > 0) {
            "${KEY_PROFILE_JSON}_account_$accountId"
        } else {
            KEY_PROFILE_JSON
        }
    }

    fun saveProfile(
        context: Context,
        profile: CustomerProfile
    ) {
        val contactsArray = JSONArray()

        // Each contact becomes an object with name, phone and relationship, and the list order is
        // kept. loadProfile reads these same three keys back.
        profile.emergencyContacts.forEach { contact ->
            val contactObject = JSONObject().apply {
                put("name", contact.name)
                put("phone", contact.phone)
                put("relationship", contact.relationship)
            }

            contactsArray.put(contactObject)
        }

        val documentsArray = JSONArray()

        // Documents are written with the four keys that loadProfile reads. If category is missing
        // on load, it comes back as emergency.
        profile.emergencyDocuments.forEach { document ->
            val documentObject = JSONObject().apply {
                put("label", document.label)
                put("uri", document.uri)
                put("type", document.type)
                put("category", document.category)
            }

            documentsArray.put(documentObject)
        }

        val json = JSONObject().apply {
            put("firstName", profile.firstName)
            put("lastName", profile.lastName)
            put("idNumber", profile.idNumber)
            put("phoneNumber", profile.phoneNumber)
            put("email", profile.email)
            put("bloodType", profile.bloodType)
            put("allergies", profile.allergies)
            put("criticalConditions", profile.criticalConditions)
            put("currentMedications", profile.currentMedications)
            put("medicalAidName", profile.medicalAidName)
            put("medicalAidNumber", profile.medicalAidNumber)
            put("medicalAidPlanName", profile.medicalAidPlanName)
            // The plan name is written under both a camelCase and a snake_case key. loadProfile
            // prefers the camelCase key and only tries the others when that key is missing.
            put("medical_aid_plan_name", profile.medicalAidPlanName)
            put("doctorName", profile.doctorName)
            put("doctorPhone", profile.doctorPhone)
            put("insuranceCompany", profile.insuranceCompany)
            put("insurancePolicyNumber", profile.insurancePolicyNumber)
            put("insuranceClaimsPhone", profile.insuranceClaimsPhone)
            put("insuranceBrokerName", profile.insuranceBrokerName)
            put("insuranceBrokerPhone", profile.insuranceBrokerPhone)
            put("roadsideAssistNumber", profile.roadsideAssistNumber)
            put("insuranceNotes", profile.insuranceNotes)
            // Partner codes are trimmed and upper-cased with Locale.US before they are stored, so
            // " ab12 " is saved as AB12.
            put("medicalAidPartnerCode", cleanCode(profile.medicalAidPartnerCode))
            put("insurancePartnerCode", cleanCode(profile.insurancePartnerCode))
            put("cpfPartnerCode", cleanCode(profile.cpfPartnerCode))
            put("securityPartnerCode", cleanCode(profile.securityPartnerCode))
            put("logisticsPartnerCode", cleanCode(profile.logisticsPartnerCode))
            put("insuranceMemberNumber", profile.insuranceMemberNumber)
            put("insurancePlanName", profile.insurancePlanName)
            put("medicalAidLinkConsent", profile.medicalAidLinkConsent)
            // Both consent flags are also written under snake_case keys, which matches the
            // fallback chain in loadProfile.
            put("medical_aid_link_consent", profile.medicalAidLinkConsent)
            put("insuranceLinkConsent", profile.insuranceLinkConsent)
            put("insurance_link_consent", profile.insuranceLinkConsent)
            put("emergencyContacts", contactsArray)
            put("vehicleId", profile.vehicleId)
            put("vehicleMake", profile.vehicleMake)
            put("vehicleModel", profile.vehicleModel)
            put("vehicleRegistration", profile.vehicleRegistration)
            put("vehicleColour", profile.vehicleColour)
            put("emergencyDocuments", documentsArray)
            put("consentAccepted", profile.consentAccepted)
            // Stores the account id that was active at save time, the same id that profileKey used
            // to pick this entry.
            put("cachedAccountId", LoginSessionStorage.getAccountId(context))
        }

        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // A later loadProfile sees the new value, but a failed disk write is not reported to the
        // caller.
        context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(profileKey(context), json.toString())
            .apply()
    }

    /**
     * A missing entry, or any exception while parsing or building the profile, gives a default
     * CustomerProfile instead of an error.
     */
    fun loadProfile(context: Context): CustomerProfile {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        val jsonString = prefs.getString(profileKey(context), null)
            ?: return CustomerProfile()

        return try {
            val json = JSONObject(jsonString)

            val contacts = mutableListOf<EmergencyContact>()

            val contactsArray = json.optJSONArray("emergencyContacts")

            if (contactsArray != null) {
                for (i in 0 until contactsArray.length()) {
                    // Array entries that are not JSON objects are skipped, so they do not fail the
                    // whole load.
                    val contactObject = contactsArray.optJSONObject(i) ?: continue

                    contacts.add(
                        EmergencyContact(
                            name = contactObject.optString("name", ""),
                            phone = contactObject.optString("phone", ""),
                            relationship = contactObject.optString("relationship", "")
                        )
                    )
                }
            } else {
                // No contact list: fall back to the single top-level contact fields
                val oldName = json.optString("emergencyContactName", "")
                val oldPhone = json.optString("emergencyContactPhone", "")

                // Even when both top-level fields are absent, this adds one blank contact labelled
                // Primary.
                contacts.add(
                    EmergencyContact(
                        name = oldName,
                        phone = oldPhone,
                        relationship = "Primary"
                    )
                )
            }

            // Always provide at least two contact slots
            while (contacts.size < 2) {
                // For example, a stored list with one contact comes back with one extra empty
                // contact. Lists with two or more contacts are left as they are.
                contacts.add(EmergencyContact())
            }

            val documents = mutableListOf<EmergencyDocument>()

            val documentsArray = json.optJSONArray("emergencyDocuments")

            if (documentsArray != null) {
                for (i in 0 until documentsArray.length()) {
                    val documentObject = documentsArray.optJSONObject(i) ?: continue

                    documents.add(
                        EmergencyDocument(
                            label = documentObject.optString("label", ""),
                            uri = documentObject.optString("uri", ""),
                            type = documentObject.optString("type", ""),
                            category = documentObject.optString("category", "emergency")
                        )
                    )
                }
            }

            // Keys here must match those written by saveProfile, because a key renamed there
            // without a fallback here loads as empty. medicalAidPlanName tries four keys in turn,
            // starting with camelCase. The partner codes go through readCode, so each one is
            // normalised whichever key supplied it.
            CustomerProfile(
                firstName = json.optString("firstName", ""),
                lastName = json.optString("lastName", ""),
                idNumber = json.optString("idNumber", ""),
                phoneNumber = json.optString("phoneNumber", ""),
                email = json.optString("email", ""),
                bloodType = json.optString("bloodType", ""),
                allergies = json.optString("allergies", ""),
                criticalConditions = json.optString("criticalConditions", ""),
                currentMedications = json.optString("currentMedications", ""),
                medicalAidName = json.optString("medicalAidName", ""),
                medicalAidNumber = json.optString("medicalAidNumber", ""),
                medicalAidPlanName = json.optString(
                    "medicalAidPlanName",
                    json.optString("medical_aid_plan_name", json.optString("medicalAidPlan", json.optString("medical_aid_plan", "")))
                ),
                doctorName = json.optString("doctorName", ""),
                doctorPhone = json.optString("doctorPhone", ""),
                insuranceCompany = json.optString("insuranceCompany", ""),
                insurancePolicyNumber = json.optString("insurancePolicyNumber", ""),
                insuranceClaimsPhone = json.optString("insuranceClaimsPhone", ""),
                insuranceBrokerName = json.optString("insuranceBrokerName", ""),
                insuranceBrokerPhone = json.optString("insuranceBrokerPhone", ""),
                roadsideAssistNumber = json.optString("roadsideAssistNumber", ""),
                insuranceNotes = json.optString("insuranceNotes", ""),
                medicalAidPartnerCode = readCode(json, "medicalAidPartnerCode", "medical_aid_partner_code", "healthPartnerCode", "health_partner_code"),
                insurancePartnerCode = readCode(json, "insurancePartnerCode", "insurance_partner_code"),
                cpfPartnerCode = readCode(json, "cpfPartnerCode", "cpf_partner_code", "communityPartnerCode", "community_partner_code"),
                securityPartnerCode = readCode(json, "securityPartnerCode", "security_partner_code"),
                logisticsPartnerCode = readCode(json, "logisticsPartnerCode", "logistics_partner_code"),
                insuranceMemberNumber = json.optString("insuranceMemberNumber", json.optString("insurance_member_number", "")),
                insurancePlanName = json.optString("insurancePlanName", json.optString("insurance_plan_name", "")),
                medicalAidLinkConsent = json.optBoolean("medicalAidLinkConsent", json.optBoolean("medical_aid_link_consent", false)),
                insuranceLinkConsent = json.optBoolean("insuranceLinkConsent", json.optBoolean("insurance_link_consent", false)),
                emergencyContacts = contacts,
                vehicleId = json.optString("vehicleId", ""),
                vehicleMake = json.optString("vehicleMake", ""),
                vehicleModel = json.optString("vehicleModel", ""),
                vehicleRegistration = json.optString("vehicleRegistration", ""),
                vehicleColour = json.optString("vehicleColour", ""),
                emergencyDocuments = documents,
                consentAccepted = json.optBoolean("consentAccepted", false)
            )
        } catch (exception: Exception) {
            // A stored string that is not valid JSON, such as one not starting with {, makes
            // JSONObject throw and ends up here. The next saveProfile overwrites it.
            CustomerProfile()
        }
    }

    /**
     * Removes every key in the preferences file. That clears the profiles of all accounts, not
     * only the current one, along with any other keys kept in the same file.
     */
    fun clear(context: Context) {
        context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }

    /**
     * Locale.US keeps upper-casing independent of the device language, so a lowercase i always
     * becomes I, even under a Turkish locale.
     */
    private fun cleanCode(value: String): String = value.trim().uppercase(Locale.US)

    // Returns the first non-blank value among the given keys, normalised
    private fun readCode(json: JSONObject, vararg keys: String): String {
        for (key in keys) {
            val value = json.optString(key, "")
            // Blank values such as spaces are skipped, so a blank camelCase key falls through to
            // the next key. For example, keys holding " " and "x1" give X1.
            if (value.isNotBlank()) return cleanCode(value)
        }
        return ""
    }
}
