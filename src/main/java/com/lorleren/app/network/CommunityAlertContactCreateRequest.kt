/*
 * The body for adding a contact, whose contact type defaults to "cpf" when not given.
 */
package com.lorleren.app.network

data class CommunityAlertContactCreateRequest(
    val name: String,
    val phoneNumber: String,
    val contactType: String = "cpf"
)
