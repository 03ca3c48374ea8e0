/*
 * Describes one member's place in a group, parsed by Gson from either camelCase or snake_case
 * keys, with every field nullable. The computed properties turn the nested account and the raw
 * role and status strings into display text, and the three predicates test status or role ignoring
 * case.
 */
package com.lorleren.app.network

import com.google.gson.annotations.SerializedName

data class CommunityMember(
    val id: Int? = null,

    @SerializedName(value = "groupId", alternate = ["group_id"])
    val groupId: Int? = null,

    @SerializedName(value = "customerAccountId", alternate = ["customer_account_id"])
    val customerAccountId: Int? = null,

    @SerializedName(value = "vehicleId", alternate = ["vehicle_id"])
    val vehicleId: String? = null,

    val role: String? = null,

    val status: String? = null,

    @SerializedName(value = "receiveAlerts", alternate = ["receive_alerts"])
    val receiveAlerts: Boolean? = null,

    @SerializedName(value = "shareLocationOnAlert", alternate = ["share_location_on_alert"])
    val shareLocationOnAlert: Boolean? = null,

    @SerializedName(value = "createdAt", alternate = ["created_at"])
    val createdAt: String? = null,

    @SerializedName(value = "updatedAt", alternate = ["updated_at"])
    val updatedAt: String? = null,

    val account: CustomerAccount? = null
) {
    // Full name if known, otherwise phone number, then e-mail, then the account id.
    val displayName: String
        get() {
            // Null or blank parts are dropped, so a lone first name like "Ana" gives "Ana" with no
            // stray space.
            val nameParts = listOf(
                account?.displayFirstName,
                account?.displayLastName
            ).filter { !it.isNullOrBlank() }

            val joinedName = nameParts.joinToString(" ").trim()

            // With no account every branch but the last fails, giving "Account 7", or "Account -"
            // when customerAccountId is also null.
            return when {
                joinedName.isNotBlank() -> joinedName
                !account?.displayPhoneNumber.isNullOrBlank() -> account?.displayPhoneNumber.orEmpty()
                !account?.displayEmail.isNullOrBlank() -> account?.displayEmail.orEmpty()
                else -> "Account ${customerAccountId ?: "-"}"
            }
        }

    /**
     * Matching ignores case, and a null role or any unknown value such as "owner" reads as
     * "Member".
     */
    val readableRole: String
        get() = when ((role ?: "member").lowercase()) {
            "admin" -> "Admin"
            "cpf" -> "CPF"
            "responder" -> "Responder"
            "security" -> "Security"
            else -> "Member"
        }

    val readableStatus: String
        get() = when ((status ?: "pending").lowercase()) {
            "approved" -> "Approved"
            "pending" -> "Pending"
            "rejected" -> "Rejected"
            "removed" -> "Removed"
            else -> "Pending"
        }

    fun isPending(): Boolean {
        // A null status gives false here, although readableStatus shows it as "Pending".
        return status.equals("pending", ignoreCase = true)
    }

    fun isApproved(): Boolean {
        return status.equals("approved", ignoreCase = true)
    }

    fun isAdmin(): Boolean {
        // Case-insensitive, so "ADMIN" counts, while a null role gives false.
        return role.equals("admin", ignoreCase = true)
    }
}
