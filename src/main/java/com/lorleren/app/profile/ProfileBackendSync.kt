/*
 * Syncs a customer profile with an HTTP backend and reads one back. saveProfile posts the whole
 * profile as JSON, then may post separate medical aid and insurance link requests, then uploads
 * emergency document files as multipart bodies, gathering linked-partner labels into one
 * ProfileSaveResult. fetchFirstAccountProfile gets the account's profiles and maps the first row
 * into a CustomerProfile, trying several key spellings for some fields. Each request opens its own
 * HttpURLConnection, writes any body, reads the status code and body, and disconnects in a finally
 * block. The only shared state is the latest save result, which each saveProfile call overwrites
 * and Compose observers read.
 */
package com.lorleren.app.profile

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import com.lorleren.app.security.LoginSessionStorage
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object ProfileBackendSync {
    /**
     * The getter re-reads the system property on every access, so setting the property at runtime
     * redirects later requests; when it is unset, the built-in default is used.
     */
    private val BASE_URL get() = System.getProperty("lorleren.backend.url") ?: "https://api.roadwatch.example"
    /**
     * Timeouts are in milliseconds. The connect timeout applies to every request here.
     */
    private const val CONNECT_TIMEOUT_MS = 12000
    /**
     * The read timeout for JSON requests and for the document list lookup.
     */
    private const val READ_TIMEOUT_MS = 30000
    /**
     * A longer read timeout used only for multipart uploads, which may wait on a large file.
     */
    private const val DOCUMENT_UPLOAD_TIMEOUT_MS = 45000

    /**
     * Backing state that only this object writes; every exit path of saveProfile ends by assigning
     * it.
     */
    private val _latestSaveResult = mutableStateOf<ProfileSaveResult?>(null)
    /**
     * Exposed read-only so Compose readers recompose when a save finishes. It is null before the
     * first save and while a save with a non-blank vehicle ID is in flight.
     */
    val latestSaveResultState: State<ProfileSaveResult?> = _latestSaveResult

    /**
     * Runs on the IO dispatcher and returns true only when the main save and every required link
     * call succeed; document upload failures never change the result. With a null context there is
     * no Authorization header and no document upload.
     */
    suspend fun saveProfile(profile: CustomerProfile, context: Context? = null): Boolean = withContext(Dispatchers.IO) {
        try {
            // The vehicle ID forms the URL path, so a blank one fails before any network call.
            if (profile.vehicleId.isBlank()) {
                _latestSaveResult.value = buildProfileSaveResult(
                    success = false,
                    message = "Street Sentinel Vehicle ID is missing. Please complete the vehicle profile before saving.",
                    profile = profile,
                    linkedLabels = emptyList()
                )
                return@withContext false
            } else {
                // Clears the previous result so observers do not keep showing a stale message
                // while this request runs.
                _latestSaveResult.value = null
            }

            // Form-encodes the ID so it stays a single path segment; for example "AB 12/3" becomes
            // "AB+12%2F3".
            val encodedVehicleId = URLEncoder.encode(profile.vehicleId, "UTF-8")
            val url = URL("$BASE_URL/api/profile/$encodedVehicleId")
            // The token is read only when a context is given; otherwise it stays null and no
            // header is sent.
            val bearerToken = context?.let { LoginSessionStorage.getBearerToken(it) }
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                if (!bearerToken.isNullOrBlank()) {
                    // The stored token is used unchanged as the whole header value.
                    setRequestProperty("Authorization", bearerToken)
                }
                // Enables writing a request body; without it, connection.outputStream throws.
                doOutput = true
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
            }

            // The inner try makes disconnect run even when writing or reading throws; the
            // exception still reaches the outer catch.
            val (code, response) = try {
                // OutputStreamWriter without a charset uses the platform default charset to encode
                // the JSON.
                OutputStreamWriter(connection.outputStream).use { writer ->
                    writer.write(profileToJson(profile).toString())
                    writer.flush()
                }

                // Reading responseCode completes the request and waits for the status, so the body
                // must already be written and closed.
                val responseCode = connection.responseCode
                responseCode to readConnectionBody(connection, responseCode)
            } finally {
                connection.disconnect()
            }

            // On a non-2xx status, the server's "message" field is preferred; the link calls and
            // document uploads are then skipped.
            if (code !in 200..299) {
                val friendlyMessage = parseMessage(response) ?: "Profile could not be saved. Please check the partner codes and try again."
                _latestSaveResult.value = buildProfileSaveResult(false, friendlyMessage, profile, emptyList())
                return@withContext false
            }

            // Labels come first from the main response and then from each link call, so duplicates
            // are possible; they are removed when the message is built and in
            // buildProfileSaveResult.
            val linkedLabels = mutableListOf<String>()
            linkedLabels += parseLinkedPartnerLabelsFromProfileSaveResponse(response)

            // A link failure makes this call return false even though the main POST already
            // returned 2xx. The link result then replaces the latest result, carrying only that
            // call's message and labels.
            if (shouldSyncMedicalAidPartnerLink(profile)) {
                val medicalAidResult = syncMedicalAidPartnerLinkResult(profile, bearerToken)
                if (!medicalAidResult.success) {
                    _latestSaveResult.value = medicalAidResult
                    return@withContext false
                }
                linkedLabels += medicalAidResult.linkedPartnerLabels
            }

            // Reached only when the medical aid link succeeded or was not needed.
            if (shouldSyncInsurancePartnerLink(profile)) {
                val insuranceResult = syncInsurancePartnerLinkResult(profile, bearerToken)
                if (!insuranceResult.success) {
                    _latestSaveResult.value = insuranceResult
                    return@withContext false
                }
                linkedLabels += insuranceResult.linkedPartnerLabels
            }

            // Uploads need the context for the content resolver. Each document's failure is only
            // logged inside uploadEmergencyDocuments, so the return value is unaffected.
            if (context != null && profile.emergencyDocuments.isNotEmpty()) {
                uploadEmergencyDocuments(
                    context = context,
                    vehicleId = profile.vehicleId,
                    documents = profile.emergencyDocuments,
                    bearerToken = bearerToken
                )
            }

            // For example, labels ["Medical Aid", "Insurance", "Medical Aid"] give "Profile saved.
            // Linked to: Medical Aid, Insurance."; with no labels, the server message or a default
            // is shown.
            val finalMessage = if (linkedLabels.any()) {
                "Profile saved. Linked to: ${linkedLabels.distinct().joinToString(", ")}."
            } else {
                parseMessage(response) ?: "Profile saved securely."
            }
            _latestSaveResult.value = buildProfileSaveResult(true, finalMessage, profile, linkedLabels)
            true
        } catch (error: Exception) {
            val friendlyMessage = "Profile save error: ${error.localizedMessage ?: error.javaClass.simpleName}"
            // println writes to standard output, which Android routes to logcat.
            println("LorleRen profile save error: ${error.javaClass.simpleName}: ${error.localizedMessage}")
            _latestSaveResult.value = buildProfileSaveResult(false, friendlyMessage, profile, emptyList())
            false
        }
    }

    /**
     * Returns null when no token is stored, on a non-2xx status, on a blank body, on an empty or
     * missing profiles array, or on any exception. It never writes the latest save result.
     */
    suspend fun fetchFirstAccountProfile(context: Context): CustomerProfile? = withContext(Dispatchers.IO) {
        try {
            // Unlike the save path, this GET is not attempted without a token.
            val bearerToken = LoginSessionStorage.getBearerToken(context) ?: return@withContext null
            val url = URL("$BASE_URL/api/account/profiles")
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", bearerToken)
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
            }

            try {
                val code = connection.responseCode
                val body = (if (code in 200..299) connection.inputStream else connection.errorStream)
                    ?.use { input -> BufferedReader(InputStreamReader(input)).use { it.readText() } }
                    .orEmpty()

                // A failure body read from the error stream is not parsed; any non-2xx status
                // simply yields null.
                if (code !in 200..299 || body.isBlank()) {
                    return@withContext null
                }

                val json = JSONObject(body)
                // A missing or non-array "profiles" value is treated as an empty list.
                val profiles = json.optJSONArray("profiles") ?: JSONArray()
                if (profiles.length() <= 0) {
                    return@withContext null
                }

                // Only index 0 is mapped, so "first" follows the order the server returns; other
                // profiles are ignored.
                val row = profiles.getJSONObject(0)
                rowToCustomerProfile(row)
            } finally {
                connection.disconnect()
            }
        } catch (error: Exception) {
            println("LorleRen profile fetch error: ${error.javaClass.simpleName}: ${error.localizedMessage}")
            null
        }
    }

    /**
     * Maps a server row, mostly with snake_case keys, into a CustomerProfile, filling absent
     * fields with empty strings or false. For partner codes and plan names, nested optString
     * fallbacks mean a later spelling is used only when every earlier key is absent; a present key
     * wins even if its value is empty.
     */
    private fun rowToCustomerProfile(row: JSONObject): CustomerProfile {
        val contacts = mutableListOf<EmergencyContact>()
        val contactArray = row.optJSONArray("emergency_contacts") ?: JSONArray()
        // Array entries that are not JSON objects are skipped.
        for (index in 0 until contactArray.length()) {
            val item = contactArray.optJSONObject(index) ?: continue
            contacts.add(
                EmergencyContact(
                    name = item.optString("name", ""),
                    phone = item.optString("phone", ""),
                    relationship = item.optString("relationship", "")
                )
            )
        }
        // Pads the list to at least two contacts with default entries; rows with more than two
        // keep them all.
        while (contacts.size < 2) contacts.add(EmergencyContact())

        // Precedence is medical_aid_partner_code, then medicalAidPartnerCode, health_partner_code
        // and healthPartnerCode. For example, {"healthPartnerCode":" med1 "} yields "MED1" after
        // normalizing.
        val medicalAidPartnerCode = normalizePartnerCode(
            row.optString(
                "medical_aid_partner_code",
                row.optString(
                    "medicalAidPartnerCode",
                    row.optString(
                        "health_partner_code",
                        row.optString("healthPartnerCode", "")
                    )
                )
            )
        )

        val insurancePartnerCode = normalizePartnerCode(
            row.optString(
                "insurance_partner_code",
                row.optString("insurancePartnerCode", "")
            )
        )

        // The CPF code also accepts the community_partner_code spellings, matching the keys
        // profileToJson writes.
        val cpfPartnerCode = normalizePartnerCode(
            row.optString(
                "cpf_partner_code",
                row.optString(
                    "cpfPartnerCode",
                    row.optString(
                        "community_partner_code",
                        row.optString("communityPartnerCode", "")
                    )
                )
            )
        )

        val securityPartnerCode = normalizePartnerCode(
            row.optString(
                "security_partner_code",
                row.optString("securityPartnerCode", "")
            )
        )

        val logisticsPartnerCode = normalizePartnerCode(
            row.optString(
                "logistics_partner_code",
                row.optString("logisticsPartnerCode", "")
            )
        )

        // Documents are not read from the row, so emergencyDocuments is always empty, and saving
        // this profile as fetched uploads nothing.
        return CustomerProfile(
            firstName = row.optString("first_name", ""),
            lastName = row.optString("last_name", ""),
            idNumber = row.optString("id_number", ""),
            phoneNumber = row.optString("phone_number", ""),
            email = row.optString("email", ""),
            bloodType = row.optString("blood_type", ""),
            allergies = row.optString("allergies", ""),
            criticalConditions = row.optString("critical_conditions", ""),
            currentMedications = row.optString("current_medications", ""),
            medicalAidName = row.optString("medical_aid_name", ""),
            medicalAidNumber = row.optString("medical_aid_number", ""),
            medicalAidPlanName = row.optString("medical_aid_plan_name", row.optString("medicalAidPlanName", row.optString("medical_aid_plan", row.optString("medicalAidPlan", "")))),
            doctorName = row.optString("doctor_name", ""),
            doctorPhone = row.optString("doctor_phone", ""),
            insuranceCompany = row.optString("insurance_company", ""),
            insurancePolicyNumber = row.optString("insurance_policy_number", ""),
            insuranceClaimsPhone = row.optString("insurance_claims_phone", ""),
            insuranceBrokerName = row.optString("insurance_broker_name", ""),
            insuranceBrokerPhone = row.optString("insurance_broker_phone", ""),
            roadsideAssistNumber = row.optString("roadside_assist_phone", ""),
            insuranceNotes = row.optString("insurance_notes", ""),
            medicalAidPartnerCode = medicalAidPartnerCode,
            insurancePartnerCode = insurancePartnerCode,
            cpfPartnerCode = cpfPartnerCode,
            securityPartnerCode = securityPartnerCode,
            logisticsPartnerCode = logisticsPartnerCode,
            insuranceMemberNumber = row.optString("insurance_member_number", row.optString("insuranceMemberNumber", row.optString("member_number", ""))),
            insurancePlanName = row.optString("insurance_plan_name", row.optString("insurancePlanName", row.optString("plan_name", ""))),
            medicalAidLinkConsent = row.optBoolean("medical_aid_link_consent", row.optBoolean("medicalAidLinkConsent", false)),
            insuranceLinkConsent = row.optBoolean("insurance_link_consent", row.optBoolean("insuranceLinkConsent", false)),
            emergencyContacts = contacts,
            vehicleId = row.optString("vehicle_id", ""),
            vehicleMake = row.optString("vehicle_make", ""),
            vehicleModel = row.optString("vehicle_model", ""),
            vehicleRegistration = row.optString("vehicle_registration", ""),
            vehicleColour = row.optString("vehicle_colour", ""),
            emergencyDocuments = emptyList(),
            consentAccepted = row.optBoolean("consent_accepted", false)
        )
    }

    /**
     * Builds the main save body. Most fields use camelCase keys only, while partner codes, plan
     * names and link consents are written under several spellings. Documents are sent as metadata
     * whose "uri" is the local URI string; the file bytes go separately through
     * uploadSingleDocument.
     */
    private fun profileToJson(profile: CustomerProfile): JSONObject {
        val contactsArray = JSONArray()
        profile.emergencyContacts.forEach { contact ->
            contactsArray.put(
                JSONObject().apply {
                    put("name", contact.name)
                    put("phone", contact.phone)
                    put("relationship", contact.relationship)
                }
            )
        }

        val documentsArray = JSONArray()
        profile.emergencyDocuments.forEach { document ->
            documentsArray.put(
                JSONObject().apply {
                    put("label", document.label)
                    put("uri", document.uri)
                    put("type", document.type)
                    put("category", document.category)
                }
            )
        }

        return JSONObject().apply {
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

            // Placeholder plan words become empty, and the same value is written under eleven
            // keys.
            profile.medicalAidPlanName.cleanPlanValue().let { planValue ->
                put("medicalAidPlanName", planValue)
                put("medical_aid_plan_name", planValue)
                put("medicalAidPlan", planValue)
                put("medical_aid_plan", planValue)
                put("medicalAidPlanOption", planValue)
                put("medical_aid_plan_option", planValue)
                put("planName", planValue)
                put("plan_name", planValue)
                put("plan", planValue)
                put("optionName", planValue)
                put("option_name", planValue)
            }

            put("doctorName", profile.doctorName)
            put("doctorPhone", profile.doctorPhone)
            put("insuranceCompany", profile.insuranceCompany)
            put("insurancePolicyNumber", profile.insurancePolicyNumber)
            put("insuranceClaimsPhone", profile.insuranceClaimsPhone)
            put("insuranceBrokerName", profile.insuranceBrokerName)
            put("insuranceBrokerPhone", profile.insuranceBrokerPhone)
            put("roadsideAssistNumber", profile.roadsideAssistNumber)
            // The roadside number is written under two keys with the same value.
            put("roadsideAssistPhone", profile.roadsideAssistNumber)
            put("insuranceNotes", profile.insuranceNotes)
            // Written again at the putPartnerCode calls below with the same normalized value; put
            // replaces the earlier entry.
            put("insurancePartnerCode", profile.insurancePartnerCode.trim().uppercase(Locale.US))
            put("insurance_partner_code", profile.insurancePartnerCode.trim().uppercase(Locale.US))
            put("insuranceMemberNumber", profile.insuranceMemberNumber.trim())
            put("insurance_member_number", profile.insuranceMemberNumber.trim())

            // The generic keys planName, plan_name and plan were already set from the medical aid
            // plan; put replaces them, so in the final body these three hold the insurance value.
            // For example, medical "Gold" and insurance "Comprehensive" leave plan =
            // "Comprehensive".
            profile.insurancePlanName.cleanPlanValue().let { planValue ->
                put("insurancePlanName", planValue)
                put("insurance_plan_name", planValue)
                put("insurancePlan", planValue)
                put("insurance_plan", planValue)
                put("insuranceCoverType", planValue)
                put("insurance_cover_type", planValue)
                put("planName", planValue)
                put("plan_name", planValue)
                put("plan", planValue)
                put("coverType", planValue)
                put("cover_type", planValue)
            }

            put("medicalAidLinkConsent", profile.medicalAidLinkConsent)
            put("medical_aid_link_consent", profile.medicalAidLinkConsent)
            put("insuranceLinkConsent", profile.insuranceLinkConsent)
            put("insurance_link_consent", profile.insuranceLinkConsent)

            // Each code is trimmed and uppercased under both key styles. The medical aid code is
            // also written under the health keys, and the CPF code under the community keys.
            putPartnerCode("medicalAidPartnerCode", "medical_aid_partner_code", profile.medicalAidPartnerCode)
            putPartnerCode("healthPartnerCode", "health_partner_code", profile.medicalAidPartnerCode)
            putPartnerCode("insurancePartnerCode", "insurance_partner_code", profile.insurancePartnerCode)
            putPartnerCode("cpfPartnerCode", "cpf_partner_code", profile.cpfPartnerCode)
            putPartnerCode("communityPartnerCode", "community_partner_code", profile.cpfPartnerCode)
            putPartnerCode("securityPartnerCode", "security_partner_code", profile.securityPartnerCode)
            putPartnerCode("logisticsPartnerCode", "logistics_partner_code", profile.logisticsPartnerCode)

            put("emergencyContacts", contactsArray)
            // The raw vehicle ID goes in the body; only the URL path uses the encoded form.
            put("vehicleId", profile.vehicleId)
            put("vehicleMake", profile.vehicleMake)
            put("vehicleModel", profile.vehicleModel)
            put("vehicleRegistration", profile.vehicleRegistration)
            put("vehicleColour", profile.vehicleColour)
            put("emergencyDocuments", documentsArray)
            put("consentAccepted", profile.consentAccepted)
        }
    }

    /**
     * Any one of the three triggers the link call. A profile that keeps a code or number with
     * consent unchecked still makes the call, sending consent false.
     */
    private fun shouldSyncMedicalAidPartnerLink(profile: CustomerProfile): Boolean {
        return profile.medicalAidPartnerCode.isNotBlank() ||
            profile.medicalAidNumber.isNotBlank() ||
            profile.medicalAidLinkConsent
    }


    /**
     * Same trigger rule as the medical aid check, applied to the insurance fields.
     */
    private fun shouldSyncInsurancePartnerLink(profile: CustomerProfile): Boolean {
        return profile.insurancePartnerCode.isNotBlank() ||
            profile.insuranceMemberNumber.isNotBlank() ||
            profile.insuranceLinkConsent
    }


    /**
     * Trims, then maps the placeholder words none, null, n/a and na to empty, ignoring case. For
     * example, " N/A " becomes "" and " Gold " becomes "Gold".
     */
    private fun String.cleanPlanValue(): String {
        val value = this.trim()
        return when {
            value.equals("none", ignoreCase = true) -> ""
            value.equals("null", ignoreCase = true) -> ""
            value.equals("n/a", ignoreCase = true) -> ""
            value.equals("na", ignoreCase = true) -> ""
            else -> value
        }
    }

    /**
     * Writes the medical aid plan under the same eleven keys as the inline block in profileToJson;
     * used by the medical aid link payload.
     */
    private fun JSONObject.putMedicalAidPlanAliases(planValue: String) {
        put("medicalAidPlanName", planValue)
        put("medical_aid_plan_name", planValue)
        put("medicalAidPlan", planValue)
        put("medical_aid_plan", planValue)
        put("medicalAidPlanOption", planValue)
        put("medical_aid_plan_option", planValue)
        put("planName", planValue)
        put("plan_name", planValue)
        put("plan", planValue)
        put("optionName", planValue)
        put("option_name", planValue)
    }

    /**
     * Writes the insurance plan under eleven keys, including the generic planName, plan_name and
     * plan.
     */
    private fun JSONObject.putInsurancePlanAliases(planValue: String) {
        put("insurancePlanName", planValue)
        put("insurance_plan_name", planValue)
        put("insurancePlan", planValue)
        put("insurance_plan", planValue)
        put("insuranceCoverType", planValue)
        put("insurance_cover_type", planValue)
        put("planName", planValue)
        put("plan_name", planValue)
        put("plan", planValue)
        put("coverType", planValue)
        put("cover_type", planValue)
    }

    /**
     * Never throws; every outcome, including exceptions, becomes a ProfileSaveResult. On success
     * the labels hold at most "Medical Aid", and only when the response carries a non-empty link
     * object.
     */
    private fun syncMedicalAidPartnerLinkResult(profile: CustomerProfile, bearerToken: String?): ProfileSaveResult {
        return try {
            val encodedVehicleId = URLEncoder.encode(profile.vehicleId, "UTF-8")
            val url = URL("$BASE_URL/api/profile/$encodedVehicleId/medical-aid-link")
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                if (!bearerToken.isNullOrBlank()) {
                    setRequestProperty("Authorization", bearerToken)
                }
                doOutput = true
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
            }

            val (code, response) = try {
                val payload = JSONObject().apply {
                    // The normalized code may be empty when only the member number or consent
                    // triggered this call.
                    val partnerCode = normalizePartnerCode(profile.medicalAidPartnerCode)
                    put("medicalAidPartnerCode", partnerCode)
                    put("medical_aid_partner_code", partnerCode)
                    put("healthPartnerCode", partnerCode)
                    put("health_partner_code", partnerCode)
                    put("medicalAidNumber", profile.medicalAidNumber.trim())
                    put("medical_aid_number", profile.medicalAidNumber.trim())
                    // The member number is also sent under generic memberNumber keys.
                    put("memberNumber", profile.medicalAidNumber.trim())
                    put("member_number", profile.medicalAidNumber.trim())
                    profile.medicalAidPlanName.cleanPlanValue().let { planValue -> putMedicalAidPlanAliases(planValue) }
                    put("medicalAidLinkConsent", profile.medicalAidLinkConsent)
                    put("medical_aid_link_consent", profile.medicalAidLinkConsent)
                    // Consent is also sent under generic partner-code consent keys.
                    put("partnerCodeConsent", profile.medicalAidLinkConsent)
                    put("partner_code_consent", profile.medicalAidLinkConsent)
                }

                OutputStreamWriter(connection.outputStream).use { writer ->
                    writer.write(payload.toString())
                    writer.flush()
                }

                val responseCode = connection.responseCode
                responseCode to readConnectionBody(connection, responseCode)
            } finally {
                connection.disconnect()
            }

            if (code !in 200..299) {
                val friendlyMessage = parseMessage(response) ?: "Medical aid partner link failed. Please check the code and consent checkbox."
                // Logs the full response body on failure.
                println("LorleRen medical aid partner link failed: HTTP $code $response")
                buildProfileSaveResult(false, friendlyMessage, profile, emptyList())
            } else {
                // A 2xx status without a link object still succeeds, but it leaves Medical Aid
                // unlinked in the result.
                val linkedLabels = parseLinkedPartnerLabelsFromMedicalAidResponse(response)
                buildProfileSaveResult(true, parseMessage(response) ?: "Medical aid partner link updated.", profile, linkedLabels)
            }
        } catch (error: Exception) {
            println("LorleRen medical aid partner link error: ${error.javaClass.simpleName}: ${error.localizedMessage}")
            buildProfileSaveResult(false, "Medical aid partner link error: ${error.localizedMessage ?: error.javaClass.simpleName}", profile, emptyList())
        }
    }

    /**
     * Mirrors the medical aid link call against the insurance-link path, with a smaller payload
     * that has no generic member-number or consent keys.
     */
    private fun syncInsurancePartnerLinkResult(profile: CustomerProfile, bearerToken: String?): ProfileSaveResult {
        return try {
            val encodedVehicleId = URLEncoder.encode(profile.vehicleId, "UTF-8")
            val url = URL("$BASE_URL/api/profile/$encodedVehicleId/insurance-link")
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                if (!bearerToken.isNullOrBlank()) {
                    setRequestProperty("Authorization", bearerToken)
                }
                doOutput = true
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
            }

            val (code, response) = try {
                val payload = JSONObject().apply {
                    val partnerCode = normalizePartnerCode(profile.insurancePartnerCode)
                    put("insurancePartnerCode", partnerCode)
                    put("insurance_partner_code", partnerCode)
                    put("insuranceMemberNumber", profile.insuranceMemberNumber.trim())
                    put("insurance_member_number", profile.insuranceMemberNumber.trim())
                    profile.insurancePlanName.cleanPlanValue().let { planValue -> putInsurancePlanAliases(planValue) }
                    put("insuranceLinkConsent", profile.insuranceLinkConsent)
                    put("insurance_link_consent", profile.insuranceLinkConsent)
                }

                OutputStreamWriter(connection.outputStream).use { writer ->
                    writer.write(payload.toString())
                    writer.flush()
                }

                val responseCode = connection.responseCode
                responseCode to readConnectionBody(connection, responseCode)
            } finally {
                connection.disconnect()
            }

            if (code !in 200..299) {
                val friendlyMessage = parseMessage(response) ?: "Insurance partner link failed. Please check the INS code and consent checkbox."
                println("LorleRen insurance partner link failed: HTTP $code $response")
                buildProfileSaveResult(false, friendlyMessage, profile, emptyList())
            } else {
                // As with medical aid, a 2xx without an insurance link object succeeds with no
                // label.
                val linkedLabels = parseLinkedPartnerLabelsFromInsuranceResponse(response)
                buildProfileSaveResult(true, parseMessage(response) ?: "Insurance partner link updated.", profile, linkedLabels)
            }
        } catch (error: Exception) {
            println("LorleRen insurance partner link error: ${error.javaClass.simpleName}: ${error.localizedMessage}")
            buildProfileSaveResult(false, "Insurance partner link error: ${error.localizedMessage ?: error.javaClass.simpleName}", profile, emptyList())
        }
    }

    private fun readConnectionBody(connection: HttpURLConnection, responseCode: Int): String {
        // A 2xx code reads the normal stream; otherwise the error stream is used, which is null when
        // the error has no body. A missing body becomes an empty string, so callers test for blank
        // rather than null.
        return (if (responseCode in 200..299) connection.inputStream else connection.errorStream)
            ?.use { input -> BufferedReader(InputStreamReader(input)).use { it.readText() } }
            .orEmpty()
    }

    /**
     * Returns null for a blank body, a body that is not a JSON object, or a missing or blank
     * "message". For example, {"message":""} and an HTML error page both give null, so callers
     * fall back to their defaults.
     */
    private fun parseMessage(response: String): String? {
        return try {
            if (response.isBlank()) null else JSONObject(response).optString("message").takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * A partner counts as linked only when one of its keys holds a non-empty JSON object; true, a
     * string or {} do not count. Unparseable bodies give an empty list, and labels keep the fixed
     * order of these checks.
     */
    private fun parseLinkedPartnerLabelsFromProfileSaveResponse(response: String): List<String> {
        return try {
            if (response.isBlank()) return emptyList()
            val json = JSONObject(response)
            val labels = mutableListOf<String>()
            if (json.hasObject("medicalAidPartnerLink", "medical_aid_partner_link")) labels.add("Medical Aid")
            if (json.hasObject("insurancePartnerLink", "insurance_partner_link")) labels.add("Insurance")
            if (json.hasObject("cpfPartnerLink", "cpf_partner_link", "cpfCompanyLink", "cpf_company_link")) labels.add("CPF / Community")
            if (json.hasObject("securityCompanyLink", "security_company_link", "securityPartnerLink", "security_partner_link")) labels.add("Security Company")
            if (json.hasObject("logisticsPartnerLink", "logistics_partner_link")) labels.add("Logistics Partner")
            labels.distinct()
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Looks only for the medical aid link object, because this response comes from the
     * medical-aid-link request.
     */
    private fun parseLinkedPartnerLabelsFromMedicalAidResponse(response: String): List<String> {
        return try {
            if (response.isBlank()) return emptyList()
            val json = JSONObject(response)
            if (json.hasObject("medicalAidPartnerLink", "medical_aid_partner_link")) listOf("Medical Aid") else emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Looks only for the insurance link object, because this response comes from the
     * insurance-link request.
     */
    private fun parseLinkedPartnerLabelsFromInsuranceResponse(response: String): List<String> {
        return try {
            if (response.isBlank()) return emptyList()
            val json = JSONObject(response)
            if (json.hasObject("insurancePartnerLink", "insurance_partner_link")) listOf("Insurance") else emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * True if any listed key qualifies. For example, {"cpf_company_link":{"id":1}} gives true,
     * while {"cpfPartnerLink":{}} alone gives false.
     */
    private fun JSONObject.hasObject(vararg keys: String): Boolean {
        return keys.any { key ->
            val value = opt(key)
            value is JSONObject && value.length() > 0
        }
    }

    /**
     * Always builds all five partner entries in a fixed order. "linked" depends only on the label
     * strings, which must match the exact labels produced by the parse functions. "codeEntered"
     * reflects the local profile, not the server.
     */
    private fun buildProfileSaveResult(
        success: Boolean,
        message: String,
        profile: CustomerProfile,
        linkedLabels: List<String>
    ): ProfileSaveResult {
        // Removes labels repeated between the main save and the link calls; the "linked" flags
        // below match these exact strings.
        val cleanLabels = linkedLabels.distinct()
        return ProfileSaveResult(
            success = success,
            message = message,
            linkedPartnerLabels = cleanLabels,
            partnerResults = listOf(
                PartnerProfileLinkResult(
                    key = "medical_aid",
                    label = "Medical Aid",
                    linked = "Medical Aid" in cleanLabels,
                    codeEntered = profile.medicalAidPartnerCode.isNotBlank()
                ),
                PartnerProfileLinkResult(
                    key = "insurance",
                    label = "Insurance",
                    linked = "Insurance" in cleanLabels,
                    codeEntered = profile.insurancePartnerCode.isNotBlank()
                ),
                PartnerProfileLinkResult(
                    key = "cpf",
                    label = "CPF / Community",
                    linked = "CPF / Community" in cleanLabels,
                    codeEntered = profile.cpfPartnerCode.isNotBlank()
                ),
                PartnerProfileLinkResult(
                    key = "security",
                    label = "Security Company",
                    linked = "Security Company" in cleanLabels,
                    codeEntered = profile.securityPartnerCode.isNotBlank()
                ),
                PartnerProfileLinkResult(
                    key = "logistics",
                    label = "Logistics Partner",
                    linked = "Logistics Partner" in cleanLabels,
                    codeEntered = profile.logisticsPartnerCode.isNotBlank()
                )
            )
        )
    }

    /**
     * Writes the same normalized code under both key spellings.
     */
    private fun JSONObject.putPartnerCode(camelCaseKey: String, snakeCaseKey: String, value: String) {
        val normalizedValue = normalizePartnerCode(value)
        put(camelCaseKey, normalizedValue)
        put(snakeCaseKey, normalizedValue)
    }

    /**
     * Uses Locale.US so uppercasing does not change with the device locale. For example, "
     * ins-ab12 " becomes "INS-AB12".
     */
    private fun normalizePartnerCode(value: String): String {
        return value.trim().uppercase(Locale.US)
    }

    /**
     * Uploads documents one at a time, each inside its own try, so one failure does not stop the
     * rest. A document is skipped when its derived name already exists on the server, when its
     * stream cannot be opened, or when it is empty.
     */
    private fun uploadEmergencyDocuments(
        context: Context,
        vehicleId: String,
        documents: List<EmergencyDocument>,
        bearerToken: String?
    ) {
        println("LorleRen document upload: preparing ${documents.size} document(s) for vehicle $vehicleId")
        // A single lookup before the loop. If it fails, it yields an empty set and every document
        // is attempted.
        val existingOriginalNames = fetchExistingDocumentNames(vehicleId, bearerToken)

        documents.forEach { document ->
            try {
                val sourceUri = Uri.parse(document.uri)
                val displayName = getDisplayName(context, sourceUri)
                val mimeType = getMimeType(context, sourceUri)
                val extension = extensionForMimeType(mimeType, displayName)
                // The upload name comes from category and label, not the picked file's name, so
                // duplicates are judged on that derived name.
                val crossPlatformFileName = buildUploadFileName(document, displayName, extension)
                // Lowercased to match the lowercased names from fetchExistingDocumentNames, so the
                // comparison ignores case.
                val duplicateKey = crossPlatformFileName.lowercase(Locale.US)

                if (existingOriginalNames.contains(duplicateKey)) {
                    return@forEach
                }

                // Reads the whole file into memory. A null stream skips the document without a log
                // line.
                val fileBytes = context.contentResolver.openInputStream(sourceUri)?.use { input ->
                    val buffer = ByteArrayOutputStream()
                    input.copyTo(buffer)
                    buffer.toByteArray()
                } ?: return@forEach

                if (fileBytes.isEmpty()) {
                    println("LorleRen document upload skipped: empty file for ${document.label}")
                    return@forEach
                }

                println("LorleRen document upload: uploading $crossPlatformFileName as $mimeType, ${fileBytes.size} bytes")
                val uploaded = uploadSingleDocument(vehicleId, crossPlatformFileName, mimeType, fileBytes, bearerToken)
                if (uploaded) {
                    println("LorleRen document upload: uploaded $crossPlatformFileName")
                    // Recording the name makes a later document with the same derived name be
                    // skipped in this same run.
                    existingOriginalNames.add(duplicateKey)
                } else {
                    println("LorleRen document upload: failed $crossPlatformFileName")
                }
            } catch (error: Exception) {
                println("LorleRen document upload error: ${error.javaClass.simpleName}: ${error.localizedMessage}")
            }
        }
    }

    /**
     * Returns lowercased original_name values from the server's document list. A non-2xx status
     * gives an empty set without reading the error body, entries without a name are skipped, and
     * any exception also gives an empty set. The set is mutable so the caller can add names as
     * uploads succeed.
     */
    private fun fetchExistingDocumentNames(vehicleId: String, bearerToken: String?): MutableSet<String> {
        return try {
            val encodedVehicleId = URLEncoder.encode(vehicleId, "UTF-8")
            val url = URL("$BASE_URL/api/profile/$encodedVehicleId/documents")
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("Accept", "application/json")
                if (!bearerToken.isNullOrBlank()) {
                    setRequestProperty("Authorization", bearerToken)
                }
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
            }

            try {
                val code = connection.responseCode
                val body = if (code in 200..299) {
                    connection.inputStream.use { input -> BufferedReader(InputStreamReader(input)).use { it.readText() } }
                } else {
                    ""
                }

                val names = mutableSetOf<String>()
                if (body.isNotBlank()) {
                    val json = JSONObject(body)
                    val documents = json.optJSONArray("documents") ?: JSONArray()
                    for (index in 0 until documents.length()) {
                        val item = documents.optJSONObject(index) ?: continue
                        item.optString("original_name", "").takeIf { it.isNotBlank() }?.let { names.add(it.lowercase(Locale.US)) }
                    }
                }
                names
            } finally {
                connection.disconnect()
            }
        } catch (_: Exception) {
            mutableSetOf()
        }
    }

    /**
     * Builds a one-part multipart body by hand and returns true on a 2xx status. Exceptions are
     * not caught here; they reach the per-document catch in uploadEmergencyDocuments.
     */
    private fun uploadSingleDocument(
        vehicleId: String,
        originalName: String,
        mimeType: String,
        fileBytes: ByteArray,
        bearerToken: String?
    ): Boolean {
        val encodedVehicleId = URLEncoder.encode(vehicleId, "UTF-8")
        val url = URL("$BASE_URL/api/profile/$encodedVehicleId/documents")
        // A random UUID without hyphens makes a boundary that is very unlikely to appear inside
        // the file bytes.
        val boundary = "LorleRenBoundary${UUID.randomUUID().toString().replace("-", "")}"
        // The multipart format requires CRLF line endings.
        val lineEnd = "\r\n"
        val twoHyphens = "--"

        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            doInput = true
            useCaches = false
            connectTimeout = CONNECT_TIMEOUT_MS
            // Uploads use the longer read timeout.
            readTimeout = DOCUMENT_UPLOAD_TIMEOUT_MS
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            if (!bearerToken.isNullOrBlank()) {
                setRequestProperty("Authorization", bearerToken)
            }
        }

        try {
            // The layout is: boundary line, part headers, a blank line, the raw bytes, CRLF, then
            // the closing boundary ending in two hyphens.
            DataOutputStream(connection.outputStream).use { output ->
                output.writeBytes(twoHyphens + boundary + lineEnd)
                output.writeBytes(
                    "Content-Disposition: form-data; name=\"document\"; filename=\"${escapeMultipartFileName(originalName)}\"" + lineEnd
                )
                output.writeBytes("Content-Type: $mimeType" + lineEnd)
                output.writeBytes("Content-Transfer-Encoding: binary" + lineEnd)
                output.writeBytes(lineEnd)
                output.write(fileBytes)
                output.writeBytes(lineEnd)
                output.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd)
                output.flush()
            }

            // Reading the status after the output stream closes completes the upload request.
            val code = connection.responseCode
            val success = code in 200..299
            if (!success) {
                // The error body is only logged; callers see just false.
                val body = connection.errorStream?.use { input -> BufferedReader(InputStreamReader(input)).use { it.readText() } }.orEmpty()
                println("LorleRen document upload failed: HTTP $code $body")
            }
            return success
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Queries the display name column, and runCatching swallows any resolver error. A missing,
     * blank or unreadable name becomes "document".
     */
    private fun getDisplayName(context: Context, uri: Uri): String {
        var result: String? = null
        runCatching {
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (index >= 0 && cursor.moveToFirst()) {
                    result = cursor.getString(index)
                }
            }
        }
        return result?.takeIf { it.isNotBlank() } ?: "document"
    }

    /**
     * Prefers the resolver's type unless it is empty or the generic octet-stream, then falls back
     * to the display name's extension, then to octet-stream. For example, a null resolver type and
     * the name "scan.JPG" give "image/jpeg".
     */
    private fun getMimeType(context: Context, uri: Uri): String {
        // This runs a second display-name query, separate from the one the caller made.
        val extensionFromName = getDisplayName(context, uri)
            .substringAfterLast('.', "")
            .lowercase(Locale.US)

        val byExtension = when (extensionFromName) {
            "pdf" -> "application/pdf"
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "webp" -> "image/webp"
            else -> null
        }

        val byResolver = context.contentResolver.getType(uri)
        return when {
            !byResolver.isNullOrBlank() && byResolver != "application/octet-stream" -> byResolver
            byExtension != null -> byExtension
            else -> "application/octet-stream"
        }
    }

    /**
     * An extension of 2 to 5 characters from the display name wins over the MIME type. For
     * example, "report.docx" gives "docx". A name with no dot gives an empty extension, so
     * "image/png" maps to "png", and unknown types become "bin".
     */
    private fun extensionForMimeType(mimeType: String, displayName: String): String {
        val extensionFromName = displayName.substringAfterLast('.', "").lowercase(Locale.US)
        if (extensionFromName.isNotBlank() && extensionFromName.length in 2..5) return extensionFromName

        return when (mimeType.lowercase(Locale.US)) {
            "application/pdf" -> "pdf"
            "image/jpeg" -> "jpg"
            "image/png" -> "png"
            "image/webp" -> "webp"
            else -> "bin"
        }
    }

    /**
     * For example, category "ID Docs", a blank label and display name "My Licence.pdf" give
     * "ID_Docs_My_Licence.pdf". A blank category becomes "emergency".
     */
    private fun buildUploadFileName(document: EmergencyDocument, displayName: String, extension: String): String {
        val category = safeFilePart(document.category.ifBlank { "emergency" })
        // A blank label falls back to the display name without its last extension.
        val labelSource = document.label.ifBlank { displayName.substringBeforeLast('.') }
        val label = safeFilePart(labelSource.ifBlank { "document" })
        val safeExtension = extension.lowercase(Locale.US)
        return "${category}_${label}.${safeExtension}"
    }

    /**
     * Collapses each run of disallowed characters to one underscore, trims edge underscores and
     * caps the result at 70 characters. For example, " Blood test (2) " becomes "Blood_test_2",
     * and "###" ends up blank, so it becomes "document".
     */
    private fun safeFilePart(value: String): String {
        return value.trim()
            .replace(Regex("[^A-Za-z0-9._-]+"), "_")
            .replace(Regex("_+"), "_")
            .trim('_')
            .take(70)
            .ifBlank { "document" }
    }

    /**
     * Replaces backslash and double quote so the name cannot end the quoted filename value in the
     * Content-Disposition header.
     */
    private fun escapeMultipartFileName(value: String): String {
        return value.replace("\\", "_").replace("\"", "_")
    }
}
