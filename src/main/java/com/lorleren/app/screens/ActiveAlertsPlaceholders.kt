/*
 * Holds three composable lambdas stored as internal values rather than functions, so callers can
 * pass them directly as slot content, such as a text field placeholder or an empty-list body. The
 * two empty-state blocks share one layout: a full-width column padded 22dp on all sides, children
 * centred horizontally, a bold heading, an 8dp gap, then a plain explanatory line.
 */
package com.lorleren.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Placeholder shown in the empty alert search field.
internal val alertSearchPlaceholder: @Composable () -> Unit = {
    Text("Search type, vehicle, group, message...")
}

// Shown when no alerts are active.
internal val noActiveAlertsContent: @Composable () -> Unit = {
    Column(
        modifier = Modifier.fillMaxWidth().padding(22.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Heading and body both take the theme's onPrimary colour, so they follow whatever colour
        // scheme MaterialTheme provides at the call site.
        Text(
            text = "No active in-app alerts.",
            color = MaterialTheme.colorScheme.onPrimary,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(8.dp))
        // TextAlign.Center matters here because this long line wraps; the column's horizontal
        // alignment centres only the Text box, not the wrapped lines inside it.
        Text(
            text = "Trusted Circle, community, security, crash, medical and breakdown alerts will appear here when assigned to you.",
            color = MaterialTheme.colorScheme.onPrimary,
            textAlign = TextAlign.Center
        )
    }
}

// Shown when the search matches no active alert.
internal val noMatchingAlertsContent: @Composable () -> Unit = {
    Column(
        modifier = Modifier.fillMaxWidth().padding(22.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "No matching alerts.",
            color = MaterialTheme.colorScheme.onPrimary,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        // Same 8dp gap as the no-alerts block, so both empty states line up alike.
        Spacer(Modifier.height(8.dp))
        Text(
            text = "Clear the search box to show all active alerts.",
            color = MaterialTheme.colorScheme.onPrimary,
            textAlign = TextAlign.Center
        )
    }
}
