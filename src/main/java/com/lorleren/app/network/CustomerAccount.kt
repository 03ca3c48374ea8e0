/*
 * Holds a customer record whose fields may arrive under camelCase or snake_case names, storing
 * both spellings as separate nullable properties.
 */
package com.lorleren.app.network

data class CustomerAccount(
    val id: Int,
    val email: String? = null,
    val phoneNumber: String? = null,
    val phone_number: String? = null,
    val firstName: String? = null,
    val first_name: String? = null,
    val lastName: String? = null,
    val last_name: String? = null,
    val createdAt: String? = null,
    val created_at: String? = null,
    val updatedAt: String? = null,
    val updated_at: String? = null
) {
    /**
     * If firstName is null, first_name is used; if both are null, the result is empty.
     */
    val displayFirstName: String get() = firstName ?: first_name ?: ""
    val displayLastName: String get() = lastName ?: last_name ?: ""
    val displayEmail: String get() = email ?: ""
    val displayPhoneNumber: String get() = phoneNumber ?: phone_number ?: ""
}
