/*
 * Holds one customer subscription as Gson reads it from JSON, with its plan nested as a
 * SubscriptionPlan and its dates kept as unparsed strings.
 */
package com.lorleren.app.network

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable and defaults to null, so a missing key leaves null rather than failing.
 * Multiword fields accept both camelCase and snake_case keys.
 */
data class CustomerSubscription(
    val id: Int? = null,

    @SerializedName(value = "customerAccountId", alternate = ["customer_account_id"])
    val customerAccountId: Int? = null,

    val status: String? = null,

    @SerializedName(value = "startsAt", alternate = ["starts_at"])
    val startsAt: String? = null,

    @SerializedName(value = "currentPeriodStart", alternate = ["current_period_start"])
    val currentPeriodStart: String? = null,

    @SerializedName(value = "currentPeriodEnd", alternate = ["current_period_end"])
    val currentPeriodEnd: String? = null,

    @SerializedName(value = "cancelledAt", alternate = ["cancelled_at"])
    val cancelledAt: String? = null,

    val provider: String? = null,

    @SerializedName(value = "providerSubscriptionId", alternate = ["provider_subscription_id"])
    val providerSubscriptionId: String? = null,

    val plan: SubscriptionPlan? = null
)
