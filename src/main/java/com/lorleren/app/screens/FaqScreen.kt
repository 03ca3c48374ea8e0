/*
 * Shows a fixed help page inside LorleRenScaffold: a "Quick Setup" heading with nine numbered
 * cards, a "Common Questions" heading with twelve cards, and a button that hands control back
 * through onBack. No state is read or kept, and every string is hard-coded in the calls below. The
 * private helpers SectionTitle and FaqItem each end with their own spacer, so the gap after every
 * heading and card comes from the helper rather than from FaqScreen.
 */
package com.lorleren.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lorleren.app.components.GlassCard
import com.lorleren.app.components.LorleRenScaffold

/**
 * The screen does no navigation of its own; leaving it depends entirely on the onBack lambda the
 * caller supplies.
 */
@Composable
fun FaqScreen(
    onBack: () -> Unit
) {
    // Scrollable is required because the cards plus headings are far taller than a phone
    // screen; without it the lower answers and the back button could not be reached.
    LorleRenScaffold(
        title = "Help / FAQ",
        subtitle = "Quick setup and simple answers.",
        scrollable = true
    ) {
        Spacer(Modifier.height(22.dp))

        SectionTitle("Quick Setup")

        // The step numbers are part of the question text, not computed, so inserting, removing or
        // reordering a step means renumbering the later questions by hand.
        FaqItem(
            question = "1. Complete your profile",
            answer = "Tap Complete Profile Setup. Add your name, phone number, vehicle details, medical info, and emergency contacts. Save when done."
        )

        FaqItem(
            question = "2. Add your emergency contacts",
            answer = "Add people who should know if you are in trouble. Use people who will answer their phone."
        )

        FaqItem(
            question = "3. Check your subscription",
            answer = "Tap Subscription / Renewal. Protection features need an active subscription."
        )

        FaqItem(
            question = "4. Set Safety Settings",
            answer = "Tap Safety Settings. Choose if alerts, SMS, popup sounds, silent threat lock, and QR display should be on or off."
        )

        FaqItem(
            question = "5. Choose Protection Mode",
            answer = "Tap Choose Protection Mode. Pick Journey, Home Guard, Silent Threat, or Medical Ready. This arms the app for the situation you are in."
        )

        FaqItem(
            question = "6. Print or save your QR code",
            answer = "Tap Vehicle QR Code / Print Sticker. Keep the QR where responders can find it if there is an emergency."
        )

        FaqItem(
            question = "7. Add Trusted Circle",
            answer = "Tap Trusted Circle. Add family or trusted people who should receive your emergency alerts."
        )

        FaqItem(
            question = "8. Join a community group",
            answer = "Tap Farm / Community Watch. Join with a code from your area admin, or create a group if you manage one."
        )

        FaqItem(
            question = "9. Test before you need it",
            answer = "Check that your profile, contacts, SMS permission, QR code, alert tone, and protection mode are correct before a real emergency."
        )

        // This spacer adds to the 12dp that the previous FaqItem leaves after itself, giving 10 +
        // 12 = 22dp above the second heading, the same as the 22dp spacer before the first
        // heading.
        Spacer(Modifier.height(10.dp))

        SectionTitle("Common Questions")

        FaqItem(
            question = "What does Street Sentinel do?",
            answer = "It helps alert your trusted contacts, community, security partners, hospitals, or responders if you are in an emergency."
        )

        FaqItem(
            question = "When should I use Breakdown Alert?",
            answer = "Use it if you are stranded, broken down, have a flat tyre, ran out of fuel, or feel unsafe next to the road."
        )

        FaqItem(
            question = "What is Silent Threat Mode?",
            answer = "It is for hijacking, kidnapping, or home invasion situations where your phone must stay quiet."
        )

        FaqItem(
            question = "Will my phone make noise during a silent alert?",
            answer = "No. Silent alerts are designed to stay quiet on the phone that activates them."
        )

        FaqItem(
            question = "Who receives my alerts?",
            answer = "Your approved trusted contacts, linked community contacts, security partners, and available responders, depending on the alert type."
        )

        FaqItem(
            question = "Can I choose my own alert sound?",
            answer = "Yes. Go to Safety Settings, then Alert Tone. You can choose your main phone alert tone, reset to the Street Sentinel foghorn, or test the tone."
        )

        // The 20 second and 5 minute figures exist here only as text; nothing on this screen reads
        // them from the tone logic, so they must be edited by hand if that behaviour changes.
        FaqItem(
            question = "Why does the alert tone stop after 20 seconds?",
            answer = "To avoid the phone ringing endlessly. If the alert remains unread, the tone repeats again after 5 minutes until it is marked read or dismissed."
        )

        FaqItem(
            question = "Can I turn alerts or SMS off?",
            answer = "Yes. Go to Safety Settings and use the switches for push alerts, loud alerts, trusted circle alerts, community alerts, and SMS alerts."
        )

        FaqItem(
            question = "Why must my profile be complete?",
            answer = "Your profile helps identify you, your vehicle, emergency contacts, and important medical or insurance details."
        )

        FaqItem(
            question = "What does the QR code do?",
            answer = "It opens a secure Street Sentinel emergency access page linked to your vehicle/profile ID."
        )

        FaqItem(
            question = "Do I need an active subscription?",
            answer = "Yes. An active subscription is needed for protection features and alerts."
        )

        FaqItem(
            question = "What if I triggered an alert by mistake?",
            answer = "Open the app and deactivate the emergency. Also contact your trusted contacts to tell them you are safe."
        )

        // The last card already leaves 12dp, so the button sits 12 + 16 = 28dp below the final
        // answer.
        Spacer(Modifier.height(16.dp))

        // onBack is passed straight to onClick, so each tap calls it once with no check or
        // confirmation on this screen.
        Button(
            onClick = onBack,
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            shape = RoundedCornerShape(18.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.error,
                contentColor = MaterialTheme.colorScheme.onPrimary
            )
        ) {
            Text("Back to App")
        }

        // This bottom gap keeps the button away from the lower edge once the list is scrolled to
        // its end.
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Draws a bold titleLarge heading across the full width, aligned to the start, then adds a 10dp
 * gap, so the first card of a section starts 10dp below it.
 */
@Composable
private fun SectionTitle(title: String) {
    Text(
        text = title,
        color = MaterialTheme.colorScheme.onPrimary,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleLarge,
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Start
    )

    Spacer(Modifier.height(10.dp))
}

/**
 * Wraps one question and answer in a GlassCard that fills the width. Inside, the card has 18dp
 * padding, a bold titleMedium question, a 6dp gap and then a bodyMedium answer, all left-aligned
 * and in onPrimary. Both texts wrap freely, so long answers only make the card taller.
 */
@Composable
private fun FaqItem(
    question: String,
    answer: String
) {
    GlassCard(
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = question,
                color = MaterialTheme.colorScheme.onPrimary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )

            Spacer(Modifier.height(6.dp))

            Text(
                text = answer,
                color = MaterialTheme.colorScheme.onPrimary,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }

    // This spacer is outside the GlassCard, so it is added to the parent layout after each card,
    // and it is the only thing separating consecutive cards.
    Spacer(Modifier.height(12.dp))
}
