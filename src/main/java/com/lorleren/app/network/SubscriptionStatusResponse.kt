/*
 * Holds the result of a subscription check, accepting isActive or is_active, and maps it to a
 * user-facing label.
 */
package com.lorleren.app.network

import com.google.gson.annotations.SerializedName

data class SubscriptionStatusResponse(
    val success: Boolean = false,

    @SerializedName(value = "isActive", alternate = ["is_active"])
    val isActive: Boolean = false,

    val status: String? = null,
    val message: String? = null,
    val subscription: CustomerSubscription? = null,
    val plans: List<SubscriptionPlan> = emptyList()
) {
    /**
     * Branches are tried in order, so an active flag wins over any status; status matching ignores
     * case, and a null or unlisted status gives Subscription Required.
     */
    val displayStatus: String
        get() = when {
            isActive -> "Subscription Active"
            status.equals("trial", true) -> "Trial Active"
            status.equals("past_due", true) -> "Payment Past Due"
            status.equals("cancelled", true) -> "Subscription Cancelled"
            status.equals("expired", true) -> "Subscription Expired"
            // An unknown status reads as a failed check, not as a missing subscription.
            status.equals("unknown", true) -> "Subscription Check Failed"
            else -> "Subscription Required"
        }
}
