/*
 * Holds one trusted-circle relationship as parsed by Gson, where each annotated field accepts
 * either its camelCase or its snake_case JSON key. Read-only computed properties turn the raw
 * fields into display text. Role, status and direction codes are matched case-insensitively to
 * fixed labels, and the name and contact properties take the first trimmed, non-blank field in a
 * set order before falling back.
 */
package com.lorleren.app.network

import com.google.gson.annotations.SerializedName
import java.util.Locale

data class TrustedCircleMember(
    val id: Int? = null,

    @SerializedName(value = "ownerAccountId", alternate = ["owner_account_id"])
    val ownerAccountId: Int? = null,

    @SerializedName(value = "ownerDisplayName", alternate = ["owner_display_name"])
    val ownerDisplayName: String? = null,

    @SerializedName(value = "ownerPhone", alternate = ["owner_phone"])
    val ownerPhone: String? = null,

    @SerializedName(value = "ownerEmail", alternate = ["owner_email"])
    val ownerEmail: String? = null,

    @SerializedName(value = "trustedAccountId", alternate = ["trusted_account_id"])
    val trustedAccountId: Int? = null,

    @SerializedName(value = "displayName", alternate = ["display_name"])
    val displayName: String? = null,

    @SerializedName(value = "trustedPhone", alternate = ["trusted_phone"])
    val trustedPhone: String? = null,

    @SerializedName(value = "trustedEmail", alternate = ["trusted_email"])
    val trustedEmail: String? = null,

    val role: String? = null,
    val status: String? = null,

    @SerializedName(value = "receiveAlerts", alternate = ["receive_alerts"])
    val receiveAlerts: Boolean? = null,

    @SerializedName(value = "relationshipDirection", alternate = ["relationship_direction"])
    val relationshipDirection: String? = null,

    @SerializedName(value = "canApprove", alternate = ["can_approve"])
    val canApprove: Boolean = false,

    @SerializedName(value = "canRemove", alternate = ["can_remove"])
    val canRemove: Boolean = true,

    @SerializedName(value = "isOwner", alternate = ["is_owner"])
    val isOwner: Boolean = false,

    @SerializedName(value = "isIncoming", alternate = ["is_incoming"])
    val isIncoming: Boolean = false,

    @SerializedName(value = "isOutgoing", alternate = ["is_outgoing"])
    val isOutgoing: Boolean = false,

    @SerializedName(value = "createdAt", alternate = ["created_at"])
    val createdAt: String? = null,

    @SerializedName(value = "updatedAt", alternate = ["updated_at"])
    val updatedAt: String? = null
) {
    val readableRole: String get() {
        // Locale.ROOT keeps matching independent of device locale. For example, "CPF" lowers to
        // "cpf" and maps to "CPF", an unlisted role such as "Coach" is returned as sent, and a
        // null role gives "Trusted contact".
        return when ((role ?: "").lowercase(Locale.ROOT)) {
            "family" -> "Family"
            "friend" -> "Friend"
            "neighbour" -> "Neighbour"
            "responder" -> "Responder"
            "cpf" -> "CPF"
            "security" -> "Security"
            else -> role ?: "Trusted contact"
        }
    }

    val readableStatus: String get() {
        // Same lookup as the role: "PENDING" gives "Pending", an unknown value passes through
        // unchanged, and null gives "Unknown".
        return when ((status ?: "").lowercase(Locale.ROOT)) {
            "approved" -> "Approved"
            "pending" -> "Pending"
            "blocked" -> "Blocked"
            else -> status ?: "Unknown"
        }
    }

    val readableDirection: String get() {
        // Unlike role and status, an unmatched or null direction yields an empty string rather
        // than the raw value.
        return when ((relationshipDirection ?: "").lowercase(Locale.ROOT)) {
            "incoming" -> "Invite received"
            "outgoing" -> "Invite sent"
            "linked" -> "Linked contact"
            else -> ""
        }
    }

    val ownerBestDisplayName: String get() {
        // Whitespace-only fields count as missing, so a blank display name with a phone set
        // returns the trimmed phone. The placeholder appears only when all three are blank.
        return ownerDisplayName?.trim()?.takeIf { it.isNotBlank() }
            ?: ownerPhone?.trim()?.takeIf { it.isNotBlank() }
            ?: ownerEmail?.trim()?.takeIf { it.isNotBlank() }
            ?: "Person who added you"
    }

    val ownerBestPhoneOrEmail: String get() {
        // Phone wins over email; gives an empty string, not null, when both are null or blank.
        return ownerPhone?.trim()?.takeIf { it.isNotBlank() }
            ?: ownerEmail?.trim()?.takeIf { it.isNotBlank() }
            ?: ""
    }

    val trustedBestDisplayName: String get() {
        // Same fallback order as the owner name, applied to the trusted account's fields.
        return displayName?.trim()?.takeIf { it.isNotBlank() }
            ?: trustedPhone?.trim()?.takeIf { it.isNotBlank() }
            ?: trustedEmail?.trim()?.takeIf { it.isNotBlank() }
            ?: "Trusted Contact"
    }
}
