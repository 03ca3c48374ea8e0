/*
 * Describes one alert recipient, including the name and area of its group, and every field is
 * optional.
 */
package com.lorleren.app.network

import com.google.gson.annotations.SerializedName

/**
 * Gson alternates let each multi-word field parse from either a camelCase or a snake_case key.
 */
data class CommunityAlertRecipient(
    @SerializedName(value = "recipientType", alternate = ["recipient_type"])
    val recipientType: String? = null,
    val name: String? = null,
    @SerializedName(value = "phoneNumber", alternate = ["phone_number"])
    val phoneNumber: String? = null,
    @SerializedName(value = "groupId", alternate = ["group_id"])
    val groupId: Int? = null,
    @SerializedName(value = "groupName", alternate = ["group_name"])
    val groupName: String? = null,
    @SerializedName(value = "groupArea", alternate = ["group_area"])
    val groupArea: String? = null
)
