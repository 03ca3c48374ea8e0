/*
 * Models one alert delivered to a recipient account, as Gson decodes it from JSON, and turns its
 * raw code fields into display labels. Each field is nullable and defaults to null, so a payload
 * with missing keys still decodes. The annotated fields accept either camelCase or snake_case keys
 * when reading, and Gson writes the camelCase name. The three computed properties read alertType,
 * status and severity without changing them. They match case-insensitively and fall back to the
 * raw value when a code is not recognised.
 */
package com.lorleren.app.network

import com.google.gson.annotations.SerializedName

data class AppAlertDelivery(
    val id: Int? = null,

    @SerializedName(value = "emergencyEventId", alternate = ["emergency_event_id"])
    val emergencyEventId: Int? = null,

    @SerializedName(value = "vehicleId", alternate = ["vehicle_id"])
    val vehicleId: String? = null,

    @SerializedName(value = "sourceAccountId", alternate = ["source_account_id"])
    val sourceAccountId: Int? = null,

    @SerializedName(value = "recipientAccountId", alternate = ["recipient_account_id"])
    val recipientAccountId: Int? = null,

    @SerializedName(value = "recipientPhone", alternate = ["recipient_phone"])
    val recipientPhone: String? = null,

    @SerializedName(value = "recipientName", alternate = ["recipient_name"])
    val recipientName: String? = null,

    @SerializedName(value = "recipientRole", alternate = ["recipient_role"])
    val recipientRole: String? = null,

    @SerializedName(value = "recipientAppType", alternate = ["recipient_app_type"])
    val recipientAppType: String? = null,

    @SerializedName(value = "alertType", alternate = ["alert_type"])
    val alertType: String? = null,

    val title: String? = null,
    val message: String? = null,
    val severity: String? = null,

    val latitude: Double? = null,
    val longitude: Double? = null,

    val status: String? = null,

    @SerializedName(value = "groupId", alternate = ["group_id"])
    val groupId: Int? = null,

    @SerializedName(value = "groupName", alternate = ["group_name"])
    val groupName: String? = null,

    @SerializedName(value = "createdAt", alternate = ["created_at"])
    val createdAt: String? = null,

    @SerializedName(value = "readAt", alternate = ["read_at"])
    val readAt: String? = null,

    @SerializedName(value = "acceptedAt", alternate = ["accepted_at"])
    val acceptedAt: String? = null,

    @SerializedName(value = "respondingAt", alternate = ["responding_at"])
    val respondingAt: String? = null,

    @SerializedName(value = "resolvedAt", alternate = ["resolved_at"])
    val resolvedAt: String? = null,

    @SerializedName(value = "dismissedAt", alternate = ["dismissed_at"])
    val dismissedAt: String? = null
) {
    // Uppercases the type before matching, so "crash" and "Crash" both give "Crash / Accident". An
    // unknown type keeps its own casing with underscores turned to spaces, so "ROAD_FIRE" becomes
    // "ROAD FIRE"; a null type gives "Alert".
    val readableAlertType: String get() {
        return when ((alertType ?: "").uppercase()) {
            "CRASH" -> "Crash / Accident"
            "BREAKDOWN" -> "Breakdown / Stranded"
            "MEDICAL" -> "Medical Emergency"
            "HIJACKING" -> "Hijacking"
            "HOME_INVASION" -> "Home Invasion"
            "KIDNAPPING" -> "Kidnapping"
            else -> alertType?.replace("_", " ") ?: "Alert"
        }
    }

    // Matches the lowercased status. An unrecognised value such as "pending" comes back unchanged,
    // and only a null status gives "Unknown".
    val readableStatus: String get() {
        return when ((status ?: "").lowercase()) {
            "cancelled" -> "Cancelled"
            "read" -> "Read"
            "unread" -> "Unread"
            "accepted" -> "Accepted"
            "responding" -> "Responding"
            "resolved" -> "Resolved"
            "dismissed" -> "Dismissed"
            else -> status ?: "Unknown"
        }
    }

    // A null severity reads as "Normal", the same label as an explicit "normal"; any other unknown
    // value, such as "high", is shown as it is.
    val readableSeverity: String get() {
        return when ((severity ?: "").lowercase()) {
            "critical" -> "Critical"
            "urgent" -> "Urgent"
            "normal" -> "Normal"
            else -> severity ?: "Normal"
        }
    }
}
