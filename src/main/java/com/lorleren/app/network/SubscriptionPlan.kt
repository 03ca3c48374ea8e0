/*
 * Holds one subscription plan from JSON, accepting camelCase or snake_case keys, and formats its
 * price for display.
 */
package com.lorleren.app.network

import com.google.gson.annotations.SerializedName

data class SubscriptionPlan(
    val id: Int? = null,
    val code: String? = null,
    val name: String? = null,

    @SerializedName(value = "priceCents", alternate = ["price_cents"])
    val priceCents: Int? = null,

    val currency: String? = null,

    @SerializedName(value = "billingPeriod", alternate = ["billing_period"])
    val billingPeriod: String? = null,

    @SerializedName(value = "periodMonths", alternate = ["period_months"])
    val periodMonths: Int? = null,

    val active: Boolean? = null
) {
    val displayPrice: String
        get() {
            // A null price counts as zero, so 14999 cents becomes 149.99 and 15000 becomes 150.0.
            val amount = (priceCents ?: 0) / 100.0
            // A null currency falls back to ZAR and shows R; any other code is shown as given,
            // followed by a space.
            val symbol = if ((currency ?: "ZAR").uppercase() == "ZAR") "R" else "${currency ?: ""} "
            // Whole amounts drop the decimals, so 150.0 shows R150 while 149.99 shows R149.99.
            return if (amount % 1.0 == 0.0) "$symbol${amount.toInt()}" else "$symbol${"%.2f".format(amount)}"
        }
}
