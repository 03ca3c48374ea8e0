/*
 * Builds the community watch screen from lists the caller loads: nearby groups with the user's
 * standing in each, and a form asking for a new group. When a managed group with an id is set, it
 * also shows that group's join requests, its members and an add-contact form. Text typed into the
 * forms lives in this composition, and every action is forwarded to a caller callback, which does
 * the work and later passes back a new message and new lists. localMessage holds a validation note
 * raised on this screen. It hides the caller's message until the next edit or action clears it.
 */
package com.lorleren.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lorleren.app.components.GlassCard
import com.lorleren.app.components.LorleRenScaffold
import com.lorleren.app.network.CommunityWatchGroup
import com.lorleren.app.network.CommunityWatchJoinRequestStatus
import com.lorleren.app.network.CommunityWatchMember

/**
 * Nearby community watch groups with the user's standing in each, join and new-group requests, and
 * for a group the user administers (managedGroup) its join requests, member roles and alert contacts.
 */
@Composable
fun CommunityWatchScreen(
    isLoading: Boolean,
    message: String?,
    groups: List<CommunityWatchGroup>,
    managedGroup: CommunityWatchGroup?,
    joinRequests: List<CommunityWatchJoinRequestStatus>,
    members: List<CommunityWatchMember>,
    onRefresh: () -> Unit,
    onRequestJoin: (groupId: Int, message: String) -> Unit,
    onRequestNewGroup: (name: String, type: String, province: String, city: String, suburb: String, area: String, description: String) -> Unit,
    onManageGroup: (groupId: Int) -> Unit,
    onApproveRequest: (requestId: Int, makeAdmin: Boolean) -> Unit,
    onRejectRequest: (requestId: Int) -> Unit,
    onChangeRole: (memberId: Int, role: String) -> Unit,
    onAddContact: (name: String, phone: String, type: String) -> Unit,
    onBack: () -> Unit,
) {
    // One join message is shared by every group's Ask to Join button, so it is sent with whichever
    // group is asked next.
    var joinMessage by remember { mutableStateOf("") }
    // Seven slots in the same order as the new-group form's labels below: name, type, province,
    // city, suburb, service area, description.
    val newGroupFields = remember { mutableStateOf(List(7) { "" }) }
    var contactName by remember { mutableStateOf("") }
    var contactPhone by remember { mutableStateOf("") }
    // Contact type starts as "cpf" and is sent as typed. Only the name and phone are checked
    // before a contact is added.
    var contactType by remember { mutableStateOf("cpf") }
    var localMessage by remember { mutableStateOf<String?>(null) }
    // A local validation note takes priority over the caller's message, and clearing localMessage
    // lets the caller's message show again.
    val displayMessage = localMessage ?: message

    LorleRenScaffold(
        title = "Farm / Community Watch",
        subtitle = "Join nearby safety groups, or manage the ones you run.",
        scrollable = true,
    ) {
        if (!displayMessage.isNullOrBlank()) {
            Spacer(Modifier.height(14.dp))
            ScreenText(displayMessage, bold = true)
        }

        SectionCard("Nearby Groups (${groups.size})") {
            if (groups.isEmpty()) ScreenText("No community groups found near you.")
            ScreenTextField("Join message (optional)", joinMessage) { joinMessage = it; localMessage = null }
            groups.forEach { group ->
                Spacer(Modifier.height(8.dp))
                ScreenText(group.name ?: "Community group", bold = true)
                // Missing parts are skipped, so a group with only a city shows just that city.
                // When none are set, the place line is left off.
                val place = listOfNotNull(group.suburb, group.city, group.province).joinToString(", ")
                // distanceMeters is divided by 1000 and shown to one decimal place, so 1500 gives
                // " • 1.5 km away". With no distance the suffix is empty.
                val distance = group.distanceMeters?.let { " • %.1f km away".format(it / 1000) }.orEmpty()
                ScreenText("${group.groupType ?: "group"} • ${group.memberCount ?: 0} members$distance" + if (place.isBlank()) "" else "\n$place")
                // A group without an id is still listed with its details, but it gets no standing
                // line and no button.
                val groupId = group.id ?: return@forEach
                // The branches are checked top to bottom and the first match wins. Admin standing
                // is tested before membership and before a pending request, and any other standing
                // gets the join button.
                when {
                    group.isApprovedAdmin() -> {
                        ScreenText("You are an admin of this group.")
                        // Clears any local validation note before passing the group id to the
                        // caller.
                        ScreenButton("Manage Group", !isLoading) { localMessage = null; onManageGroup(groupId) }
                    }
                    group.isApprovedJoin() -> ScreenText("You are a member (${group.memberRole ?: "member"}).")
                    group.isPendingJoin() -> ScreenText("Your join request is waiting for approval.")
                    else -> ScreenButton("Ask to Join", !isLoading) { localMessage = null; onRequestJoin(groupId, joinMessage) }
                }
            }
        }

        // The management sections appear only while managedGroup has an id. Each list shows a
        // count in its title, even when the list is empty.
        if (managedGroup?.id != null) {
            SectionCard("Join Requests: ${managedGroup.name.orEmpty()} (${joinRequests.size})") {
                if (joinRequests.isEmpty()) ScreenText("No join requests are waiting.")
                // Requests with no id are skipped entirely, because each of their three actions
                // needs the id.
                joinRequests.forEach { request ->
                    val requestId = request.id ?: return@forEach
                    ScreenText("Request #$requestId" + request.vehicleId?.let { " • Vehicle $it" }.orEmpty(), bold = true)
                    request.requestMessage?.let { ScreenText(it) }
                    // Both approve buttons call the same callback and differ only in makeAdmin.
                    ScreenButton("Approve as Member", !isLoading) { onApproveRequest(requestId, false) }
                    ScreenButton("Approve as Admin", !isLoading) { onApproveRequest(requestId, true) }
                    ScreenButton("Reject", !isLoading) { onRejectRequest(requestId) }
                }
            }

            SectionCard("Members (${members.size})") {
                members.forEach { member ->
                    val memberId = member.id ?: return@forEach
                    // key(memberId) keeps each row's edited role tied to its member even if the
                    // list order changes. remember(member.memberRole) resets that edit to the
                    // server value whenever a new list carries a different role. Members without
                    // an id are skipped.
                    var role by key(memberId) { remember(member.memberRole) { mutableStateOf(member.memberRole.orEmpty()) } }
                    ScreenText(member.displayName ?: member.email ?: "Member #$memberId", bold = true)
                    ScreenText("Role: ${member.memberRole ?: "member"} • Status: ${member.memberStatus ?: "unknown"}" +
                        member.phoneNumber?.let { "\nPhone: $it" }.orEmpty())
                    // Input is lowercased as it is typed, but the role text is not checked against
                    // the listed options before Save Role sends it.
                    ScreenTextField("Role (member, admin, cpf, responder, security)", role) { role = it.lowercase() }
                    ScreenButton("Save Role", !isLoading) { onChangeRole(memberId, role) }
                }
            }

            SectionCard("Add Alert Contact") {
                ScreenTextField("Contact name", contactName) { contactName = it; localMessage = null }
                ScreenTextField("Contact phone number", contactPhone) { contactPhone = it; localMessage = null }
                ScreenTextField("Contact type (cpf, security, responder)", contactType) { contactType = it; localMessage = null }
                ScreenButton("Add Contact", !isLoading) {
                    // Both name and phone must be non-blank, or the note is shown and nothing is
                    // sent. Values that pass are sent untrimmed.
                    if (contactName.isBlank() || contactPhone.isBlank()) {
                        localMessage = "Enter the contact's name and phone number."
                    } else {
                        localMessage = null
                        onAddContact(contactName, contactPhone, contactType)
                    }
                }
            }
        }

        SectionCard("Ask for a New Group") {
            listOf("Group name", "Group type (neighbourhood, farm...)", "Province", "City", "Suburb", "Service area", "Description")
                .forEachIndexed { index, label ->
                    ScreenTextField(label, newGroupFields.value[index]) { value ->
                        newGroupFields.value = newGroupFields.value.toMutableList().also { it[index] = value }
                        localMessage = null
                    }
                }
            ScreenButton("Request New Group", !isLoading) {
                val fields = newGroupFields.value
                // Only the group name is required, so the other six fields may be sent as empty
                // strings.
                if (fields[0].isBlank()) {
                    localMessage = "Enter a name for the new group."
                } else {
                    localMessage = null
                    onRequestNewGroup(fields[0], fields[1], fields[2], fields[3], fields[4], fields[5], fields[6])
                }
            }
        }

        Spacer(Modifier.height(18.dp))
        // Disabled, and showing the loading state, while isLoading.
        ScreenButton("Refresh Groups", !isLoading, isLoading, onRefresh)
        Spacer(Modifier.height(12.dp))
        ScreenButton("Back to Home", true, onClick = onBack)
        Spacer(Modifier.height(24.dp))
    }
}

/** A titled glass card with its content stacked and spaced; used by the account screens too. */
@Composable
internal fun SectionCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    // Each card adds its own 18 dp gap above itself, so callers can stack cards without spacers.
    // Its content is centred and spaced 10 dp apart.
    Spacer(Modifier.height(18.dp))
    GlassCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onPrimary,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge,
            )
            content()
        }
    }
}

/**
 * Full-width centred text in the theme's onPrimary colour. It is bold only when asked; otherwise
 * it uses the default weight.
 */
@Composable
internal fun ScreenText(text: String, bold: Boolean = false) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.onPrimary,
        fontWeight = if (bold) FontWeight.Bold else null,
        textAlign = TextAlign.Center,
    )
}

/**
 * Every text field on this screen uses the shared glass field colours, with no keyboard type or
 * IME action set.
 */
@Composable
private fun ScreenTextField(label: String, value: String, onValueChange: (String) -> Unit) =
    GlassTextField(label, value, onValueChange, glassFieldColors())

/** A glass button like the other screens'; while loading it shows a spinner instead of its text. */
@Composable
internal fun ScreenButton(text: String, enabled: Boolean, isLoading: Boolean = false, onClick: () -> Unit) =
    GlassButton(text, enabled, onClick, isLoading)

