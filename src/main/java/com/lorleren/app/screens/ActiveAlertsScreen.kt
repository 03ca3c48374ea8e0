/*
 * Renders a Compose screen that lists the alerts delivered to this device. Every piece of data and
 * every action comes from the caller through parameters, and only the search text is kept as local
 * state. ActiveAlertsScreen sorts the incoming alerts and filters them with searchAlerts. It then
 * splits the result into an unread section and a handled section and draws one AlertCard per
 * alert, while the summary counts are taken from the unfiltered list. Small helpers such as
 * isUnread, isCritical and shouldShowNavigationButtons read status, severity, type and coordinates
 * without regard to case. They decide which badges, hints and buttons each card shows. Mark-read
 * and dismiss pass the alert id back to the caller, while the navigation buttons launch a maps or
 * Waze intent and fall back to a web link.
 */
package com.lorleren.app.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lorleren.app.components.GlassCard
import com.lorleren.app.components.LorleRenScaffold
import com.lorleren.app.network.AppAlertDelivery

/**
 * The screen holds no state apart from the search query. The caller owns the alert list, the
 * loading flag and the message, and must update them after onRefresh, onMarkRead or onDismiss,
 * because this screen never changes an alert itself. The list is sorted and filtered again on
 * every recomposition.
 */
@Composable
fun ActiveAlertsScreen(
    isLoading: Boolean,
    message: String?,
    alerts: List<AppAlertDelivery>,
    onRefresh: () -> Unit,
    onMarkRead: (Int) -> Unit,
    onDismiss: (Int) -> Unit,
    onBack: () -> Unit
) {
    // The query is kept with remember, so it lasts only while this composable stays in the
    // composition. Each edit triggers a recomposition that reruns the filter below, so the results
    // update on every keystroke without a submit action.
    var searchQuery by remember { mutableStateOf("") }

    // Unread alerts first, then highest id first.
    val sortedAlerts = alerts.sortedWith(
        compareByDescending<AppAlertDelivery> { isUnread(it) }
            .thenByDescending { it.id ?: 0 }
    )

    // A query that is empty or only whitespace returns sortedAlerts unchanged, so both sections
    // then show every alert.
    val filteredAlerts = searchAlerts(sortedAlerts, searchQuery)

    // filter keeps the order of its input, so each section keeps the unread-then-highest-id order.
    // An alert with a null or unrecognised status counts as handled, because isUnread only matches
    // the literal status unread.
    val unreadAlerts = filteredAlerts.filter { isUnread(it) }
    val handledAlerts = filteredAlerts.filter { !isUnread(it) }

    // The summary counts use the full alerts list, not filteredAlerts, so the summary ignores the
    // search. For example, with five alerts, two of them unread, and a query that matches one
    // alert, the card still says 2 alerts need attention and Total 5.
    val unreadCount = alerts.count { isUnread(it) }
    // An alert that is both critical by severity and of a silent-threat type still counts once,
    // because isCritical joins the two tests with or.
    val criticalCount = alerts.count { isCritical(it) }
    // Counts only alerts that have both coordinates and a navigable type, which are exactly the
    // cards that show the map buttons.
    val navigationCount = alerts.count { shouldShowNavigationButtons(it) }

    LorleRenScaffold(
        title = "Active Alerts",
        subtitle = "Unread alerts appear first. Mark an alert as read or dismiss it to stop repeat alert tones.",
        scrollable = true
    ) {
        Spacer(modifier = Modifier.height(18.dp))

        // The message card appears only for a non-blank message. The isNullOrBlank check is also
        // what lets message be used as a non-null String inside the block.
        if (!message.isNullOrBlank()) {
            GlassCard(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = message,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(18.dp),
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onPrimary,
                    fontWeight = FontWeight.Bold
                )
            }

            Spacer(modifier = Modifier.height(16.dp))
        }

        AlertSummaryCard(
            unreadCount = unreadCount,
            totalCount = alerts.size,
            criticalCount = criticalCount,
            navigationCount = navigationCount
        )

        Spacer(modifier = Modifier.height(16.dp))

        SearchCard(
            searchQuery = searchQuery,
            onSearchChanged = { searchQuery = it },
            onClear = { searchQuery = "" },
            isLoading = isLoading
        )

        Spacer(modifier = Modifier.height(18.dp))

        // The order of the checks matters. An empty source list shows the no-alerts card, and the
        // no-matches card appears only when the list has alerts but the filter leaves none.
        when {
            alerts.isEmpty() -> {
                EmptyAlertsCard()
            }

            filteredAlerts.isEmpty() -> {
                NoMatchesCard()
            }

            else -> {
                // Each section header is drawn only when its section has at least one alert, so a
                // list with no unread alerts starts directly at the handled section.
                if (unreadAlerts.isNotEmpty()) {
                    SectionHeader(
                        title = "Needs Attention",
                        subtitle = "These alerts may repeat their tone every 5 minutes until read or dismissed."
                    )
                    // Every card receives the same isLoading flag and callbacks, and a card
                    // supplies its own id when one of its buttons is pressed.
                    unreadAlerts.forEach { alert ->
                        AlertCard(
                            alert = alert,
                            isLoading = isLoading,
                            onMarkRead = onMarkRead,
                            onDismiss = onDismiss
                        )
                        Spacer(modifier = Modifier.height(14.dp))
                    }
                }

                if (handledAlerts.isNotEmpty()) {
                    SectionHeader(
                        title = "Read / In Progress",
                        subtitle = "These alerts are still active, but no longer need loud repeat tones."
                    )
                    handledAlerts.forEach { alert ->
                        AlertCard(
                            alert = alert,
                            isLoading = isLoading,
                            onMarkRead = onMarkRead,
                            onDismiss = onDismiss
                        )
                        // A spacer follows every card, including the last one, so the gap before
                        // the Refresh button is this 14dp plus the 18dp spacer below.
                        Spacer(modifier = Modifier.height(14.dp))
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(18.dp))

        // This button passes isLoading, so during a load it shows a spinner in place of its label
        // and ignores clicks. Back to Home leaves isLoading at its default and is only faded and
        // disabled.
        ActiveAlertButton(
            text = "Refresh Alerts",
            enabled = !isLoading,
            onClick = onRefresh,
            isLoading = isLoading
        )

        Spacer(modifier = Modifier.height(14.dp))

        ActiveAlertButton(
            text = "Back to Home",
            enabled = !isLoading,
            onClick = onBack
        )

        Spacer(modifier = Modifier.height(24.dp))
    }
}

/**
 * The headline uses the plural by count: 1 gives "1 alert need attention", 3 gives "3 alerts need
 * attention", and 0 switches to "No unread alerts". The three pills share the row equally because
 * each has weight 1f.
 */
@Composable
private fun AlertSummaryCard(
    unreadCount: Int,
    totalCount: Int,
    criticalCount: Int,
    navigationCount: Int
) {
    GlassCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = if (unreadCount > 0) {
                    "$unreadCount alert${if (unreadCount == 1) "" else "s"} need attention"
                } else {
                    "No unread alerts"
                },
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onPrimary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )

            Spacer(modifier = Modifier.height(12.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                SummaryPill(
                    title = "Total",
                    value = totalCount.toString(),
                    modifier = Modifier.weight(1f)
                )

                SummaryPill(
                    title = "Critical",
                    value = criticalCount.toString(),
                    modifier = Modifier.weight(1f)
                )

                SummaryPill(
                    title = "Navigate",
                    value = navigationCount.toString(),
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

/**
 * The fixed 74dp height keeps the three pills the same height whatever their text, and value is
 * drawn above title.
 */
@Composable
private fun SummaryPill(
    title: String,
    value: String,
    modifier: Modifier = Modifier
) {
    GlassCard(
        modifier = modifier.height(74.dp)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text(
                text = value,
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onPrimary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )

            Text(
                text = title,
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.90f),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * The card holds no state of its own: the text field shows searchQuery and reports each edit
 * through onSearchChanged, so the screen's state is the only copy. The field stays editable during
 * a load, and only the Clear Search button is disabled then.
 */
@Composable
private fun SearchCard(
    searchQuery: String,
    onSearchChanged: (String) -> Unit,
    onClear: () -> Unit,
    isLoading: Boolean
) {
    GlassCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "Search Alerts",
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onPrimary,
                fontWeight = FontWeight.Bold
            )

            Spacer(modifier = Modifier.height(10.dp))

            OutlinedTextField(
                value = searchQuery,
                onValueChange = onSearchChanged,
                modifier = Modifier.fillMaxWidth(),
                label = {
                    Text(
                        text = "Search by title, message, type, vehicle ID, group, source...",
                        textAlign = TextAlign.Center
                    )
                },
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Search
                ),
                colors = alertFieldColors()
            )

            // Clear Search appears only when the query has non-whitespace text. A query of spaces
            // already matches everything, so it offers no clear button.
            if (searchQuery.isNotBlank()) {
                Spacer(modifier = Modifier.height(10.dp))

                ActiveAlertSmallButton(
                    text = "Clear Search",
                    enabled = !isLoading,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = onClear
                )
            }
        }
    }
}

/**
 * Shown when the caller passes an empty list, before any search is considered.
 */
@Composable
private fun EmptyAlertsCard() {
    GlassCard(
        modifier = Modifier.fillMaxWidth(),
        content = {
            Text(
                text = "No active alerts received yet",
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onPrimary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )

            Spacer(modifier = Modifier.height(8.dp))

            Text(
                text = "New alerts sent to this device will appear here.",
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.85f)
            )
        }
    )
}

/**
 * Shown when alerts exist but none of them match the query.
 */
@Composable
private fun NoMatchesCard() {
    GlassCard(
        modifier = Modifier.fillMaxWidth(),
        content = {
            Text(
                text = "No alerts match your search",
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onPrimary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )

            Spacer(modifier = Modifier.height(8.dp))

            Text(
                text = "Try a different search term or clear the search.",
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.85f)
            )
        }
    )
}

/**
 * The header adds its own 12dp spacer after the card, so callers can place the first alert card
 * straight after it.
 */
@Composable
private fun SectionHeader(
    title: String,
    subtitle: String
) {
    GlassCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = title,
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onPrimary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )

            Spacer(modifier = Modifier.height(4.dp))

            Text(
                text = subtitle,
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.90f),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }

    Spacer(modifier = Modifier.height(12.dp))
}

/**
 * Builds one card for an alert in this order: badges, title, message, detail lines, a hint or
 * navigation buttons chosen by type and coordinates, then the action buttons. Mark-read and
 * dismiss report alert.id to the caller and do nothing when the id is null.
 */
@Composable
private fun AlertCard(
    alert: AppAlertDelivery,
    isLoading: Boolean,
    onMarkRead: (Int) -> Unit,
    onDismiss: (Int) -> Unit
) {
    // The Context is read during composition because the click lambdas run outside it and need a
    // Context to start the map activities.
    val context = LocalContext.current
    val canNavigate = shouldShowNavigationButtons(alert)

    GlassCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            AlertBadges(alert = alert)

            Spacer(modifier = Modifier.height(12.dp))

            // Falls back to readableAlertType only when title is null. An empty but non-null title
            // is still shown as it is.
            Text(
                text = alert.title ?: alert.readableAlertType,
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onPrimary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )

            Spacer(modifier = Modifier.height(8.dp))

            Text(
                text = alert.message ?: "Street Sentinel alert received.",
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onPrimary
            )

            Spacer(modifier = Modifier.height(12.dp))

            // AlertInfoLine trims these values and skips any that end up blank, so a missing
            // status or severity leaves no empty line.
            AlertInfoLine("Type", alert.readableAlertType)
            AlertInfoLine("Status", alert.readableStatus)
            AlertInfoLine("Severity", alert.readableSeverity)

            if (!alert.recipientRole.isNullOrBlank()) {
                // Underscores become spaces for display, so a value such as first_responder is
                // shown as "first responder".
                AlertInfoLine("Source / Role", alert.recipientRole.replace("_", " "))
            }

            if (!alert.vehicleId.isNullOrBlank()) {
                AlertInfoLine("Vehicle / Profile ID", alert.vehicleId)
            }

            if (!alert.groupName.isNullOrBlank()) {
                AlertInfoLine("Group", alert.groupName)
            }

            if (!alert.createdAt.isNullOrBlank()) {
                AlertInfoLine("Created", alert.createdAt)
            }

            // Coordinates are shown only when both are present. The doubles are printed with
            // Kotlin's default formatting and are not rounded.
            if (alert.latitude != null && alert.longitude != null) {
                Spacer(modifier = Modifier.height(8.dp))

                Text(
                    text = "Location: ${alert.latitude}, ${alert.longitude}",
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onPrimary,
                    fontWeight = FontWeight.Bold
                )
            }

            Spacer(modifier = Modifier.height(12.dp))

            // This is a three-way choice. Navigation buttons need both coordinates and a navigable
            // type. Failing that, a silent-threat type gets the do-not-approach warning, and every
            // other alert gets the general review hint. No silent-threat type is in the navigable
            // list, so a hijacking alert with coordinates still gets the warning and no map
            // buttons.
            if (canNavigate) {
                Text(
                    text = "Navigation is available for this alert.",
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onPrimary,
                    fontWeight = FontWeight.Bold
                )

                Spacer(modifier = Modifier.height(10.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Enabled whatever isLoading is, since opening a map does not change the
                    // alert. The lambda captures the alert's nullable coordinates, and
                    // openGoogleMaps checks them again.
                    ActiveAlertSmallButton(
                        text = "Google Maps",
                        enabled = true,
                        modifier = Modifier.weight(1f),
                        onClick = {
                            openGoogleMaps(
                                context = context,
                                latitude = alert.latitude,
                                longitude = alert.longitude
                            )
                        }
                    )

                    ActiveAlertSmallButton(
                        text = "Waze",
                        enabled = true,
                        modifier = Modifier.weight(1f),
                        onClick = {
                            openWaze(
                                context = context,
                                latitude = alert.latitude,
                                longitude = alert.longitude
                            )
                        }
                    )
                }
            } else if (isSilentThreatAlert(alert.alertType)) {
                Text(
                    text = "Do not approach this incident. Contact police, security, or approved responders.",
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onPrimary,
                    fontWeight = FontWeight.Bold
                )
            } else {
                Text(
                    text = "Review this alert and mark it as read once acknowledged.",
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onPrimary,
                    fontWeight = FontWeight.Bold
                )
            }

            Spacer(modifier = Modifier.height(14.dp))

            // Mark as read is offered only while the alert is unread. Dismiss, below, appears on
            // every card, read or not.
            if (isUnread(alert)) {
                // Disabled while a load is running or when the alert has no id. The ?.let in
                // onClick also skips the callback for a null id.
                ActiveAlertButton(
                    text = "Mark as Read - Stop Repeat Tone",
                    enabled = !isLoading && alert.id != null,
                    onClick = {
                        alert.id?.let { onMarkRead(it) }
                    }
                )

                Spacer(modifier = Modifier.height(10.dp))
            }

            ActiveAlertButton(
                text = "Dismiss Alert",
                enabled = !isLoading && alert.id != null,
                onClick = {
                    alert.id?.let { onDismiss(it) }
                }
            )
        }
    }
}

/**
 * Sets the status badge text. Unread and read get fixed labels, and any other status is shown
 * through its readable form in upper case. The type line below it is always drawn.
 */
@Composable
private fun AlertBadges(alert: AppAlertDelivery) {
    val statusText = when {
        isUnread(alert) -> "UNREAD"
        // String?.equals accepts a null status and returns false for it, so a null status falls
        // through to the else branch.
        alert.status.equals("read", ignoreCase = true) -> "READ"
        else -> alert.readableStatus.uppercase()
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        GlassCard(
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(
                text = statusText,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onPrimary,
                fontWeight = FontWeight.Bold
            )
        }

        Text(
            text = alert.readableAlertType.uppercase(),
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onPrimary,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Trims value and returns before drawing anything when the result is null or blank. As a result,
 * the 6dp spacer appears only together with a line.
 */
@Composable
private fun AlertInfoLine(
    label: String,
    value: String?
) {
    val cleanValue = value?.trim().orEmpty()

    if (cleanValue.isBlank()) return

    Spacer(modifier = Modifier.height(6.dp))

    Text(
        text = "$label: $cleanValue",
        textAlign = TextAlign.Center,
        color = MaterialTheme.colorScheme.onPrimary
    )
}

/**
 * enabled controls both the fading and whether clicks are accepted, and isLoading also blocks
 * clicks and swaps the label for a spinner. The fade depends on enabled alone, so a button given
 * enabled true and isLoading true shows a spinner at full opacity but ignores clicks.
 */
@Composable
private fun ActiveAlertButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
    isLoading: Boolean = false
) {
    GlassCard(
        modifier = Modifier
            .fillMaxWidth()
            .height(58.dp)
            .alpha(if (enabled) 1f else 0.45f)
            .clickable(
                enabled = enabled && !isLoading,
                role = Role.Button,
                onClick = onClick
            )
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 18.dp),
            contentAlignment = Alignment.Center
        ) {
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.height(22.dp),
                    strokeWidth = 2.dp,
                    color = MaterialTheme.colorScheme.onPrimary
                )
            } else {
                Text(
                    text = text,
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onPrimary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        }
    }
}

/**
 * Works like ActiveAlertButton but has no loading state and a 48dp height. It takes a modifier
 * from the caller so that two buttons can share a row by weight, and clicks depend on enabled
 * only.
 */
@Composable
private fun ActiveAlertSmallButton(
    text: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    GlassCard(
        modifier = modifier
            .height(48.dp)
            .alpha(if (enabled) 1f else 0.45f)
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onClick
            )
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 10.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = text,
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onPrimary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

/**
 * Sets white text, cursor and indicator on transparent containers so the field sits directly on
 * the card behind it. The unfocused and disabled states use the same faded white.
 */
@Composable
private fun alertFieldColors(): TextFieldColors {
    return TextFieldDefaults.colors(
        focusedTextColor = Color.White,
        unfocusedTextColor = Color.White,
        disabledTextColor = Color.White,
        focusedContainerColor = Color.Transparent,
        unfocusedContainerColor = Color.Transparent,
        disabledContainerColor = Color.Transparent,
        cursorColor = Color.White,
        focusedIndicatorColor = Color.White,
        unfocusedIndicatorColor = Color.White.copy(alpha = 0.65f),
        disabledIndicatorColor = Color.White.copy(alpha = 0.65f),
        focusedLabelColor = Color.White,
        unfocusedLabelColor = Color.White.copy(alpha = 0.85f),
        disabledLabelColor = Color.White.copy(alpha = 0.85f)
    )
}

/**
 * Does a case-insensitive substring search over nine fields, both raw and readable, and an alert
 * matches when any one of them contains the query. Null fields become empty strings and so never
 * match a non-empty query. createdAt and the coordinates are not searched.
 */
private fun searchAlerts(
    alerts: List<AppAlertDelivery>,
    query: String
): List<AppAlertDelivery> {
    // Trimming makes leading and trailing spaces irrelevant: " Crash " becomes "crash", which
    // matches an alertType of CRASH once both sides are lowercased. Kotlin's lowercase() uses the
    // invariant locale, so results do not depend on the device language.
    val cleanQuery = query.trim().lowercase()

    // Returns the same list for a blank query, which keeps the caller's sorted order.
    if (cleanQuery.isBlank()) return alerts

    return alerts.filter { alert ->
        listOf(
            alert.title,
            alert.message,
            alert.alertType,
            alert.vehicleId,
            alert.groupName,
            alert.recipientRole,
            alert.readableAlertType,
            alert.readableStatus,
            alert.readableSeverity
        ).any { value ->
            value.orEmpty().lowercase().contains(cleanQuery)
        }
    }
}

/**
 * Matches status exactly, ignoring case. A null status becomes empty and so counts as not unread,
 * which places that alert in the handled section.
 */
private fun isUnread(alert: AppAlertDelivery): Boolean {
    return alert.status.orEmpty().equals("unread", ignoreCase = true)
}

/**
 * True when severity is critical in any case, or when the type is a silent-threat type even if
 * severity is lower or missing. For example, severity low with type kidnapping counts as critical.
 */
private fun isCritical(alert: AppAlertDelivery): Boolean {
    return alert.severity.orEmpty().equals("critical", ignoreCase = true) ||
            isSilentThreatAlert(alert.alertType)
}

/**
 * Both coordinates are checked first, so a crash alert without a location shows no map buttons and
 * is not counted in the Navigate pill.
 */
private fun shouldShowNavigationButtons(alert: AppAlertDelivery): Boolean {
    if (alert.latitude == null || alert.longitude == null) return false

    // The type is trimmed and uppercased before matching, so " medical " and "Medical" both match.
    // Any other type, including the silent-threat ones, returns false.
    return when (alert.alertType.orEmpty().trim().uppercase()) {
        "BREAKDOWN",
        "CRASH",
        "MEDICAL",
        "FAMILY_EMERGENCY" -> true

        else -> false
    }
}

/**
 * The type is normalised the same way as in shouldShowNavigationButtons, and a null type gives
 * false.
 */
private fun isSilentThreatAlert(rawType: String?): Boolean {
    return when (rawType.orEmpty().trim().uppercase()) {
        "HIJACKING",
        "KIDNAPPING",
        "HOME_INVASION" -> true

        else -> false
    }
}

/**
 * First targets the Google Maps app with a geo URI. If starting that activity throws, for example
 * because the app is not installed, it opens the web maps link instead.
 */
private fun openGoogleMaps(
    context: Context,
    latitude: Double?,
    longitude: Double?
) {
    // Returns without doing anything when either coordinate is null, so a tap in that case has no
    // effect.
    if (latitude == null || longitude == null) return

    // The coordinates appear twice, once as the geo centre and once in the q query with a label in
    // parentheses. For latitude -26.1 and longitude 28.0, the URI is
    // geo:-26.1,28.0?q=-26.1,28.0(Emergency Location).
    val geoUri = Uri.parse(
        "geo:$latitude,$longitude?q=$latitude,$longitude(Emergency Location)"
    )

    val mapIntent = Intent(Intent.ACTION_VIEW, geoUri).apply {
        // setPackage limits the intent to that one app. When the app is not installed,
        // startActivity throws instead of showing a chooser, and the catch block runs.
        setPackage("com.google.android.apps.maps")
    }

    try {
        context.startActivity(mapIntent)
    } catch (_: Exception) {
        // The fallback intent sets no package, so the system picks whichever app handles the https
        // link.
        val browserIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://maps.google.com/?q=$latitude,$longitude")
        )

        context.startActivity(browserIntent)
    }
}

/**
 * Follows the same pattern as openGoogleMaps: it tries a waze-scheme deep link with navigate=yes
 * and, on any exception, opens the matching https link.
 */
private fun openWaze(
    context: Context,
    latitude: Double?,
    longitude: Double?
) {
    if (latitude == null || longitude == null) return

    val wazeUri = Uri.parse(
        "waze://?ll=$latitude,$longitude&navigate=yes"
    )

    // No package is set, so the intent goes to whichever app registers the waze scheme. If none
    // does, startActivity throws and the web link is used instead.
    val wazeIntent = Intent(Intent.ACTION_VIEW, wazeUri)

    try {
        context.startActivity(wazeIntent)
    } catch (_: Exception) {
        val browserIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://waze.com/ul?ll=$latitude,$longitude&navigate=yes")
        )

        context.startActivity(browserIntent)
    }
}
