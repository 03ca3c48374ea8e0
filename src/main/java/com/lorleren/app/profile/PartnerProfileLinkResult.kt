/*
 * Outcome of linking one partner; linked and codeEntered are separate flags and neither has a
 * default.
 */
package com.lorleren.app.profile

data class PartnerProfileLinkResult(
    val key: String,
    val label: String,
    val linked: Boolean,
    val codeEntered: Boolean
)
