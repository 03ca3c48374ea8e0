/*
 * Result of a profile save, with optional linked partner labels and per-partner outcomes.
 */
package com.lorleren.app.profile

data class ProfileSaveResult(
    val success: Boolean,
    val message: String,
    val linkedPartnerLabels: List<String> = emptyList(),
    val partnerResults: List<PartnerProfileLinkResult> = emptyList()
) {
    /**
     * Derived only from linkedPartnerLabels; the linked flags in partnerResults are not consulted.
     */
    val hasAnyLinkedPartner: Boolean
        get() = linkedPartnerLabels.isNotEmpty()
}
