/*
 * Renders the home dashboard entirely from its parameters: a status card that summarizes profile,
 * lock, subscription and protection state, followed by a column of glass-style buttons that each
 * call a callback passed in by the caller. No state is kept here, so every label and enabled flag
 * is recomputed from the arguments on each recomposition, and the caller owns all data and
 * navigation. While isLoading is true, every button is disabled. Emergency and protection actions
 * additionally need both a complete profile and an active subscription. HomeScreen lays out the
 * screen and hands each button to HomeGlassButton, which does the dimming, optional border, click
 * gating and loading spinner.
 */
package com.lorleren.app.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lorleren.app.components.GlassCard
import com.lorleren.app.components.LorleRenScaffold

/**
 * Accent colors for the bordered full-width buttons; buttons that pass no color, such as the
 * compact ones in the paired rows, get no border at all.
 */
private val EmergencyRed = Color(0xFFD90429)
private val ProtectionAmber = Color(0xFFFFA726)
private val AlertGold = Color(0xFFFFD54F)
private val TrustedGreen = Color(0xFF66BB6A)
private val CommunityCyan = Color(0xFF26C6DA)
/**
 * Used only for the optional 2dp border outline in HomeGlassButton; the card's own shape comes
 * from GlassCard.
 */
private val ButtonBorderShape = RoundedCornerShape(18.dp)

/**
 * Builds the smaller detail line under the mode title, and only the leading phrase depends on
 * protectionArmed. Example: armed=true, source="  ", changedAt="5 min ago" gives "Protection armed
 * • Changed from: App • Last changed: 5 min ago". The changed-at label is inserted as-is, so a
 * blank value leaves "Last changed: " with nothing after it.
 */
private fun buildProtectionModeDetail(
    protectionArmed: Boolean,
    protectionModeSourceLabel: String,
    protectionModeChangedAtLabel: String
): String {
    // ifBlank also catches whitespace-only strings, not just empty ones, so the source part never
    // renders empty.
    val safeSource = protectionModeSourceLabel.ifBlank { "App" }

    return if (protectionArmed) {
        "Protection armed • Changed from: $safeSource • Last changed: $protectionModeChangedAtLabel"
    } else {
        "Protection not armed • Changed from: $safeSource • Last changed: $protectionModeChangedAtLabel"
    }
}

/**
 * Callbacks run only from button clicks; nothing here calls them during composition.
 * activeAlertCount affects only the Active Alerts label.
 */
@Composable
fun HomeScreen(
    isLoading: Boolean,
    errorMessage: String?,
    profileComplete: Boolean,
    profileName: String,
    vehicleLabel: String,
    pinEnabled: Boolean,
    protectionArmed: Boolean,
    protectionModeLabel: String,
    protectionModeChangedAtLabel: String,
    protectionModeSourceLabel: String,
    subscriptionActive: Boolean,
    subscriptionStatusLabel: String,
    subscriptionRenewalLabel: String,
    onActivate: () -> Unit,
    onToggleProtection: () -> Unit,
    onOpenSubscription: () -> Unit,
    onOpenSafetySettings: () -> Unit,
    onOpenDeveloperMode: () -> Unit,
    onOpenProfileSetup: () -> Unit,
    onOpenQrCode: () -> Unit,
    onOpenProfileLock: () -> Unit,
    activeAlertCount: Int,
    onOpenMyAccount: () -> Unit,
    onOpenCommunityWatch: () -> Unit,
    onOpenActiveAlerts: () -> Unit,
    onOpenTrustedCircle: () -> Unit,
    onOpenFaq: () -> Unit
) {
    // Gates Activate Emergency Mode and the protection toggle; Community Watch repeats the same
    // pair inline. Active Alerts and Trusted Circle need only the subscription, and the QR code
    // button needs only the profile.
    val protectionFeaturesAvailable = profileComplete && subscriptionActive

    LorleRenScaffold(
        title = "Street Sentinel",
        subtitle = "Guarding Every Journey"
    ) {
        Spacer(modifier = Modifier.height(24.dp))

        // Lines appear in a fixed order. Each conditional line brings its own leading spacer, so
        // hiding a line leaves no stray gap.
        GlassCard(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = if (profileComplete) "Profile Ready" else "Profile Incomplete",
                    color = MaterialTheme.colorScheme.onPrimary,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )

                Spacer(modifier = Modifier.height(8.dp))

                Text(
                    text = if (pinEnabled) "Profile Lock: Enabled" else "Profile Lock: Not Enabled",
                    color = MaterialTheme.colorScheme.onPrimary,
                    textAlign = TextAlign.Center
                )

                Spacer(modifier = Modifier.height(8.dp))

                Text(
                    text = subscriptionStatusLabel,
                    color = MaterialTheme.colorScheme.onPrimary,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )

                // The renewal line and its 6dp spacer are dropped together when the label has no
                // visible text.
                if (subscriptionRenewalLabel.isNotBlank()) {
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        text = subscriptionRenewalLabel,
                        color = MaterialTheme.colorScheme.onPrimary,
                        textAlign = TextAlign.Center
                    )
                }

                Spacer(modifier = Modifier.height(8.dp))

                // The mode label is shown even when not armed, with a suffix added, e.g. "Current
                // Mode: Night • Not Armed".
                Text(
                    text = if (protectionArmed) {
                        "Current Mode: $protectionModeLabel"
                    } else {
                        "Current Mode: $protectionModeLabel • Not Armed"
                    },
                    color = MaterialTheme.colorScheme.onPrimary,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )

                Spacer(modifier = Modifier.height(6.dp))

                // Drawn at 0.86 alpha and in bodySmall, so the detail line sits visually under the
                // bold mode line.
                Text(
                    text = buildProtectionModeDetail(
                        protectionArmed = protectionArmed,
                        protectionModeSourceLabel = protectionModeSourceLabel,
                        protectionModeChangedAtLabel = protectionModeChangedAtLabel
                    ),
                    color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.86f),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall
                )

                // Only one gating hint is ever shown. A missing profile takes precedence, so with
                // both the profile incomplete and the subscription inactive, only the profile
                // message appears.
                if (!profileComplete) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "Complete your profile before emergency features can be used.",
                        color = MaterialTheme.colorScheme.onPrimary,
                        textAlign = TextAlign.Center
                    )
                } else if (!subscriptionActive) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "An active subscription is required before protection and emergency features can be used.",
                        color = MaterialTheme.colorScheme.onPrimary,
                        textAlign = TextAlign.Center
                    )
                }

                // Name and vehicle lines are each shown only when non-blank, independently of
                // profileComplete.
                if (profileName.isNotBlank()) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = profileName,
                        color = MaterialTheme.colorScheme.onPrimary,
                        textAlign = TextAlign.Center
                    )
                }

                if (vehicleLabel.isNotBlank()) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = vehicleLabel,
                        color = MaterialTheme.colorScheme.onPrimary,
                        textAlign = TextAlign.Center
                    )
                }

                // A null or blank error shows nothing. After the isNullOrBlank check, errorMessage
                // is smart-cast to String for Text. The larger 16dp gap separates it from the
                // status lines.
                if (!errorMessage.isNullOrBlank()) {
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        text = errorMessage,
                        color = MaterialTheme.colorScheme.onPrimary,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(24.dp))

        // spacedBy(14dp) supplies the gaps between buttons and rows, so no spacers are needed
        // inside this column.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Only this button receives isLoading, so only it swaps its label for a spinner; the
            // others just dim while loading.
            HomeGlassButton(
                text = "Activate Emergency Mode",
                enabled = !isLoading && protectionFeaturesAvailable,
                onClick = onActivate,
                isLoading = isLoading,
                borderColor = EmergencyRed
            )

            // Arming and disarming share one callback. The label changes with protectionArmed, but
            // what onToggleProtection does in each state is up to the caller.
            HomeGlassButton(
                text = if (protectionArmed) "Disarm Protection Mode" else "Choose Protection Mode",
                enabled = !isLoading && protectionFeaturesAvailable,
                onClick = onToggleProtection,
                borderColor = ProtectionAmber
            )

            // The count appears only when positive: 3 gives "Active Alerts (3)", while 0 or a
            // negative value gives plain "Active Alerts".
            HomeGlassButton(
                text = if (activeAlertCount > 0) "Active Alerts ($activeAlertCount)" else "Active Alerts",
                enabled = !isLoading && subscriptionActive,
                onClick = onOpenActiveAlerts,
                borderColor = AlertGold
            )

            HomeGlassButton(
                text = "Trusted Circle",
                enabled = !isLoading && subscriptionActive,
                onClick = onOpenTrustedCircle,
                borderColor = TrustedGreen
            )

            HomeGlassButton(
                text = "Farm / Community Watch",
                enabled = !isLoading && profileComplete && subscriptionActive,
                onClick = onOpenCommunityWatch,
                borderColor = CommunityCyan
            )

            // Each paired button gets weight(1f), so the two split the row width minus the 12dp
            // gap equally. The fillMaxWidth that HomeGlassButton applies afterward fills that
            // weighted share rather than the whole row.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                HomeGlassButton(
                    text = "My Account",
                    enabled = !isLoading,
                    onClick = onOpenMyAccount,
                    modifier = Modifier.weight(1f),
                    compact = true
                )

                HomeGlassButton(
                    text = "Safety Settings",
                    enabled = !isLoading,
                    onClick = onOpenSafetySettings,
                    modifier = Modifier.weight(1f),
                    compact = true
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Needs a complete profile but not a subscription.
                HomeGlassButton(
                    text = "Vehicle QR Code / Print Sticker",
                    enabled = !isLoading && profileComplete,
                    onClick = onOpenQrCode,
                    modifier = Modifier.weight(1f),
                    compact = true
                )

                // Stays enabled whenever not loading, so an incomplete profile can always be
                // completed from here.
                HomeGlassButton(
                    text = if (profileComplete) "Edit Profile" else "Complete Profile Setup",
                    enabled = !isLoading,
                    onClick = onOpenProfileSetup,
                    modifier = Modifier.weight(1f),
                    compact = true
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Label reflects pinEnabled, the same flag shown in the card's Profile Lock line.
                HomeGlassButton(
                    text = if (pinEnabled) "Manage Profile Lock" else "Enable Profile Lock",
                    enabled = !isLoading,
                    onClick = onOpenProfileLock,
                    modifier = Modifier.weight(1f),
                    compact = true
                )

                // Enabled regardless of subscriptionActive, so the route to activating a
                // subscription stays open while the subscription-gated buttons are off.
                HomeGlassButton(
                    text = if (subscriptionActive) "Subscription / Renewal" else "Activate Subscription",
                    enabled = !isLoading,
                    onClick = onOpenSubscription,
                    modifier = Modifier.weight(1f),
                    compact = true
                )
            }

            // Stated full-width and non-compact explicitly; it shares the gold border with Active
            // Alerts.
            HomeGlassButton(
                text = "FAQ / How Street Sentinel Works",
                enabled = !isLoading,
                onClick = onOpenFaq,
                modifier = Modifier.fillMaxWidth(),
                compact = false,
                borderColor = AlertGold
            )

            // No border and gated only by isLoading, with the default full width and 58dp height.
            HomeGlassButton(
                text = "Developer Test Mode",
                enabled = !isLoading,
                onClick = onOpenDeveloperMode
            )
        }

        // Bottom padding so the last button does not sit flush against the end of the scaffold
        // content.
        Spacer(modifier = Modifier.height(20.dp))
    }
}

/**
 * Draws one button as a GlassCard. The modifier chain is built in order: caller modifier, full
 * width, fixed height, alpha, optional border, then clickable. A disabled button stays visible at
 * reduced opacity but ignores taps. While loading, its content is a spinner instead of the label.
 */
@Composable
private fun HomeGlassButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isLoading: Boolean = false,
    compact: Boolean = false,
    borderColor: Color? = null
) {
    // Driven only by enabled. The emergency button passes enabled=false while loading, so during
    // loading it is both dimmed and showing the spinner.
    val alpha = if (enabled) 1f else 0.45f
    // Compact buttons are 52dp tall and full-size ones 58dp, giving paired rows a slightly tighter
    // rhythm.
    val buttonHeight = if (compact) 52.dp else 58.dp
    // alpha comes before border in the chain, so the border and the card content are dimmed
    // together when disabled.
    val outerModifier = modifier
        .fillMaxWidth()
        .height(buttonHeight)
        .alpha(alpha)
        .then(
            if (borderColor != null) {
                Modifier.border(
                    width = 2.dp,
                    color = borderColor,
                    shape = ButtonBorderShape
                )
            } else {
                Modifier
            }
        )

    // Clicks need both flags, so a caller passing enabled=true with isLoading=true still gets no
    // taps. Role.Button exposes the card to accessibility services as a button.
    GlassCard(
        modifier = outerModifier.clickable(
            enabled = enabled && !isLoading,
            role = Role.Button,
            onClick = onClick
        )
    ) {
        // Compact buttons share a row at half width, so their 8dp side padding leaves more room
        // for the label than the 18dp used on full-width buttons.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = if (compact) 8.dp else 18.dp),
            contentAlignment = Alignment.Center
        ) {
            // The spinner replaces the label entirely, so the text is not rendered while loading.
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.height(22.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    strokeWidth = 2.dp
                )
            } else {
                // Text is centered and bold in both sizes; only the type scale changes, bodySmall
                // for compact buttons and bodyLarge otherwise.
                Text(
                    text = text,
                    color = MaterialTheme.colorScheme.onPrimary,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    style = if (compact) {
                        MaterialTheme.typography.bodySmall
                    } else {
                        MaterialTheme.typography.bodyLarge
                    }
                )
            }
        }
    }
}
