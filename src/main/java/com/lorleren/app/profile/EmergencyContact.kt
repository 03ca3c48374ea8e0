/*
 * Emergency contact with name, phone and relationship text, each given a default when omitted.
 */
package com.lorleren.app.profile

data class EmergencyContact(
    val name: String = "",
    val phone: String = "",
    val relationship: String = ""
)
