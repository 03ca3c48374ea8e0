/*
 * Pairs a success flag with the list of plans, which is empty by default.
 */
package com.lorleren.app.network

data class SubscriptionPlansResponse(
    val success: Boolean = false,
    val plans: List<SubscriptionPlan> = emptyList()
)
