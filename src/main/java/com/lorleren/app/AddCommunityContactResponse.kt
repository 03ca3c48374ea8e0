/*
 * Adds a named phone contact to a community alert group, tidying the input before calling the
 * shared API service with the caller's bearer token.
 */
package com.lorleren.app

import com.lorleren.app.network.CommunityAlertContactActionResponse
import com.lorleren.app.network.CommunityAlertContactCreateRequest
import com.lorleren.app.network.RetrofitClient

suspend fun addCommunityContactResponse(
    bearerToken: String,
    groupId: Int,
    name: String,
    phoneNumber: String,
    contactType: String
): CommunityAlertContactActionResponse {
    // Name and phone are only trimmed, so input that is empty after trimming is still sent as an
    // empty string.
    val cleanName = name.trim()
    val cleanPhone = phoneNumber.trim()
    // The type is trimmed and lowercased, so " CPF " becomes "cpf", and a blank or empty type
    // falls back to "cpf".
    val cleanType = contactType.trim().lowercase().ifBlank { "cpf" }

    return RetrofitClient.apiService.addCommunityAlertContact(
        authorization = bearerToken,
        groupId = groupId,
        request = CommunityAlertContactCreateRequest(
            name = cleanName,
            phoneNumber = cleanPhone,
            contactType = cleanType
        )
    )
}
