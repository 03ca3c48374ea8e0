/*
 * Renders two account screens from values the caller passes in. MyAccountScreen shows the stored
 * name, email, phone and id with Sign Out and Back, and SubscriptionScreen shows the backend's
 * subscription status and plan list with a refresh button. Neither screen holds state of its own:
 * every button forwards to a caller callback, and the loading flag and message text also come from
 * the caller.
 */
package com.lorleren.app.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorleren.app.components.LorleRenScaffold
import com.lorleren.app.network.SubscriptionStatusResponse

/** The account stored with the session, and Sign out. */
@Composable
fun MyAccountScreen(
    name: String,
    email: String,
    phoneNumber: String,
    accountId: Int,
    onSignOut: () -> Unit,
    onBack: () -> Unit,
) {
    LorleRenScaffold(title = "My Account", subtitle = "The Street Sentinel account signed in on this phone.") {
        SectionCard("Account Details") {
            // Each blank field, including one holding only spaces, shows "Not set" instead of an
            // empty value.
            ScreenText("Name: ${name.ifBlank { "Not set" }}")
            ScreenText("Email: ${email.ifBlank { "Not set" }}")
            ScreenText("Phone: ${phoneNumber.ifBlank { "Not set" }}")
            // -1 is what the session storage keeps when no account id was stored.
            ScreenText("Account ID: ${if (accountId > 0) accountId.toString() else "Unknown"}")
        }
        Spacer(Modifier.height(18.dp))
        ScreenButton("Sign Out", true, onClick = onSignOut)
        Spacer(Modifier.height(12.dp))
        ScreenButton("Back to Home", true, onClick = onBack)
        Spacer(Modifier.height(24.dp))
    }
}

/** The subscription as the backend reports it (status, plan, period end) and the plans it offers. */
@Composable
fun SubscriptionScreen(
    isLoading: Boolean,
    message: String?,
    status: SubscriptionStatusResponse?,
    onRefresh: () -> Unit,
    onBack: () -> Unit,
) {
    LorleRenScaffold(title = "Subscription / Renewal", subtitle = "Protection features need an active subscription.") {
        // Until the caller has a status response, the card title reads as a checking placeholder.
        // A message that is not blank is shown bold above the plan.
        SectionCard(status?.displayStatus ?: "Checking subscription...") {
            if (!message.isNullOrBlank()) ScreenText(message, bold = true)
            val subscription = status?.subscription
            ScreenText("Current plan: ${subscription?.plan?.name ?: "None"}")
            // The renewal line is left out entirely when there is no subscription or no period
            // end.
            subscription?.currentPeriodEnd?.let { ScreenText("Renews / ends: $it") }
        }
        val plans = status?.plans.orEmpty()
        if (plans.isNotEmpty()) {
            SectionCard("Plans") {
                plans.forEach { plan ->
                    ScreenText("${plan.name ?: plan.code ?: "Plan"}: ${plan.displayPrice}" + plan.billingPeriod?.let { " / $it" }.orEmpty())
                }
            }
        }
        Spacer(Modifier.height(18.dp))
        // This button is disabled and shows the loading state while isLoading, so no second
        // refresh can start from here during one.
        ScreenButton("Refresh Subscription", !isLoading, isLoading, onRefresh)
        Spacer(Modifier.height(12.dp))
        ScreenButton("Back to Home", true, onClick = onBack)
        Spacer(Modifier.height(24.dp))
    }
}
