/*
 * Describes one community alert contact and turns its contact type into a readable label. Gson
 * alternates let each multi-word field parse from either camelCase or snake_case keys.
 */
package com.lorleren.app.network

import com.google.gson.annotations.SerializedName

data class CommunityAlertContact(
    val id: Int? = null,
    @SerializedName(value = "groupId", alternate = ["group_id"])
    val groupId: Int? = null,
    val name: String? = null,
    @SerializedName(value = "phoneNumber", alternate = ["phone_number"])
    val phoneNumber: String? = null,
    @SerializedName(value = "contactType", alternate = ["contact_type"])
    val contactType: String? = null,
    val active: Boolean? = null
) {
    fun getReadableContactType(): String {
        // The match ignores case, and a null type counts as empty. An unknown type only has its
        // underscores spaced and its first letter raised, so "road_patrol" becomes "Road patrol".
        // A null type yields "Contact", while an empty type stays empty.
        return when ((contactType ?: "").lowercase()) {
            "cpf" -> "CPF"
            "security" -> "Security"
            "neighbourhood_watch" -> "Neighbourhood Watch"
            "farm_watch" -> "Farm Watch"
            "armed_response" -> "Armed Response"
            else -> contactType?.replace("_", " ")?.replaceFirstChar { it.uppercase() } ?: "Contact"
        }
    }
}
