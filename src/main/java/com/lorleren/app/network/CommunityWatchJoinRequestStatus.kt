/*
 * Holds one join request's state as the server reports it; Gson accepts either the camelCase or
 * the snake_case key for each renamed field.
 */
package com.lorleren.app.network

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable and defaults to null, so a key missing from the response leaves that
 * property null; status and adminNote are kept as plain strings with no check on their values.
 */
data class CommunityWatchJoinRequestStatus(
    val id: Int? = null,
    @SerializedName(value = "communityGroupId", alternate = ["community_group_id"])
    val communityGroupId: Int? = null,
    @SerializedName(value = "customerAccountId", alternate = ["customer_account_id"])
    val customerAccountId: Int? = null,
    @SerializedName(value = "vehicleId", alternate = ["vehicle_id"])
    val vehicleId: String? = null,
    @SerializedName(value = "requestMessage", alternate = ["request_message"])
    val requestMessage: String? = null,
    val status: String? = null,
    @SerializedName(value = "adminNote", alternate = ["admin_note"])
    val adminNote: String? = null,
    @SerializedName(value = "createdAt", alternate = ["created_at"])
    val createdAt: String? = null,
    @SerializedName(value = "updatedAt", alternate = ["updated_at"])
    val updatedAt: String? = null
)
