/*
 * Renders the trusted-circle screen. It has a contact invite form, an optional phone-contact
 * picker, the caller's member list split into grouped sections, and a confirmation dialog for
 * removals. The caller owns the member list, the loading flag and the message, and every change to
 * membership goes out through the callbacks. The screen itself holds only the form fields, a local
 * notice and the member waiting for removal confirmation. Private predicates split members by
 * status and direction flags, and helper functions pick which side's name and contact to show.
 * isLoading is threaded into every button and the dialog so actions are blocked while a request is
 * in flight.
 */
package com.lorleren.app.screens

import android.content.Intent
import android.provider.ContactsContract
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import com.lorleren.app.network.TrustedCircleMember

/**
 * The caller supplies all member data and is expected to recompose with new members after
 * onRefresh, onInvite, onApprove or onRemove. onInvite receives name, phone, email and role in
 * that order, and onApprove and onRemove receive the member's id.
 */
@Composable
fun TrustedCircleScreen(
    isLoading: Boolean,
    message: String?,
    members: List<TrustedCircleMember>,
    onRefresh: () -> Unit,
    onInvite: (String, String, String, String) -> Unit,
    onApprove: (Int) -> Unit,
    onRemove: (Int) -> Unit,
    onBack: () -> Unit,
) {
    // Captured here so the picker result callback can query the contacts provider through its
    // contentResolver.
    val context = LocalContext.current

    // The form state uses remember rather than rememberSaveable, so it survives recomposition but
    // is reset when the composition is recreated, for example on a configuration change.
    var trustedName by remember { mutableStateOf("") }
    var trustedPhone by remember { mutableStateOf("") }
    var trustedEmail by remember { mutableStateOf("") }
    // Starts as "family", the same value the invite button substitutes when the role field is left
    // blank.
    var trustedRole by remember { mutableStateOf("family") }
    // Screen-local notice for picker results and invite validation, shown in place of the caller's
    // message while non-null.
    var localMessage by remember { mutableStateOf<String?>(null) }
    // A non-null value shows the removal confirmation dialog for that member, and setting it back
    // to null closes the dialog.
    var pendingRemoveMember by remember { mutableStateOf<TrustedCircleMember?>(null) }

    // Strips only spaces, hyphens and parentheses, so " (021) 555-1234 " becomes "0215551234" and
    // a leading plus sign is kept. It is applied only to numbers read from a picked contact, not
    // to typed input.
    fun cleanPhone(value: String): String = value
        .trim()
        .replace(" ", "")
        .replace("-", "")
        .replace("(", "")
        .replace(")", "")

    // ACTION_PICK on the phone-data URI returns a URI for a single phone row. That is why the
    // result handler can read DISPLAY_NAME and NUMBER straight from that row.
    fun openContactPicker(launcher: ManagedActivityResultLauncher<Intent, ActivityResult>) {
        val intent = Intent(
            Intent.ACTION_PICK,
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
        )
        launcher.launch(intent)
    }

    // The result callback runs after the picker closes. It fills the name and phone fields from
    // the chosen row and leaves email and role untouched.
    val contactPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val intent = result.data ?: return@rememberLauncherForActivityResult
        val contactUri = intent.data ?: return@rememberLauncherForActivityResult
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
        )
        // Any exception from the query or cursor reads becomes a notice instead of propagating out
        // of the callback.
        runCatching {
            // A null cursor skips the block silently, and use closes the cursor after the first
            // row is read.
            context.contentResolver.query(contactUri, projection, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // getColumnIndex returns -1 for a missing column, which the checks below turn
                    // into an empty string.
                    val nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                    val numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                    // getString can return null for an empty cell, and orEmpty normalises that to
                    // "".
                    val contactName = if (nameIndex >= 0) cursor.getString(nameIndex).orEmpty() else ""
                    val contactNumber = if (numberIndex >= 0) cursor.getString(numberIndex).orEmpty() else ""

                    // Only non-blank values overwrite the fields, so a contact with no number
                    // keeps whatever phone was already typed.
                    if (contactName.isNotBlank()) trustedName = contactName.trim()
                    if (contactNumber.isNotBlank()) trustedPhone = cleanPhone(contactNumber)
                    // Set whenever a row was read, even if both values were blank and nothing
                    // changed.
                    localMessage = "Contact selected. Check the details, then tap Invite Contact."
                }
            }
        }.onFailure {
            localMessage = "Could not read selected contact."
        }
    }

    // A local notice hides the caller's message until it is cleared, which happens on any field
    // edit, picker launch or invite.
    val displayMessage = localMessage ?: message
    val fieldColors = trustedFieldColors()

    // Recomputed only when the members list changes. Each predicate is tested independently, so a
    // member can fall into more than one of these lists, for example one that is approved,
    // incoming and also flagged as owner.
    val incomingRequests = remember(members) { members.filter { it.isIncomingTrustedCircleRequest() } }
    val myTrustedContacts = remember(members) { members.filter { it.isMyTrustedCircleContact() } }
    val peopleWhoAddedMe = remember(members) { members.filter { it.isIncomingApprovedConnection() } }
    // Members that fit none of the groups above.
    val otherConnections = remember(members) {
        // Matching is by id, so a member with the same id as any grouped member is left out of
        // this list.
        members.filter { member ->
            incomingRequests.none { it.id == member.id } &&
                myTrustedContacts.none { it.id == member.id } &&
                peopleWhoAddedMe.none { it.id == member.id }
        }
    }

    // Scrollable because the screen stacks several variable-length sections.
    LorleRenScaffold(
        title = "Trusted Circle",
        subtitle = "Keep your own trusted contacts separate from people who added you.",
        scrollable = true,
    ) {
        Spacer(modifier = Modifier.height(18.dp))

        GlassCard(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(18.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = "Trusted Circle Overview",
                    color = MaterialTheme.colorScheme.onPrimary,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleLarge,
                )

                Spacer(modifier = Modifier.height(8.dp))

                Text(
                    text = "People you add can receive your Street Sentinel alerts. People who added you are shown separately.",
                    color = MaterialTheme.colorScheme.onPrimary,
                    textAlign = TextAlign.Center,
                )

                // Blank as well as null messages are suppressed so the spacer is not left
                // dangling.
                if (!displayMessage.isNullOrBlank()) {
                    Spacer(modifier = Modifier.height(14.dp))
                    Text(
                        text = displayMessage,
                        color = MaterialTheme.colorScheme.onPrimary,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                }

                Spacer(modifier = Modifier.height(16.dp))
                // The counts come from the grouped lists, not from members.size, so other
                // connections are not counted.
                TrustedCircleSummaryRow(
                    trustedCount = myTrustedContacts.size,
                    pendingCount = incomingRequests.size,
                    addedMeCount = peopleWhoAddedMe.size,
                )
            }
        }

        Spacer(modifier = Modifier.height(18.dp))

        // Shown only when non-empty, which is why its emptyText is "".
        if (incomingRequests.isNotEmpty()) {
            TrustedCircleSection(
                title = "Requests / Added Me",
                subtitle = "People who added you and are waiting for your approval.",
                emptyText = "",
                members = incomingRequests,
                isLoading = isLoading,
                onApprove = onApprove,
                onRemoveRequested = { pendingRemoveMember = it },
            )
            Spacer(modifier = Modifier.height(18.dp))
        }

        GlassCard(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = "Invite Trusted Contact",
                    color = MaterialTheme.colorScheme.onPrimary,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleLarge,
                )

                Text(
                    text = "Pick someone from your phone contacts or enter their details manually.",
                    color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.90f),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )

                // The notice is cleared before launching so the picker's result message, or
                // nothing on cancel, replaces the old one.
                TrustedButton(
                    text = "Add From Phone Contacts",
                    enabled = !isLoading,
                    onClick = {
                        localMessage = null
                        openContactPicker(contactPickerLauncher)
                    },
                )

                TrustedTextField(
                    label = "Name",
                    value = trustedName,
                    onValueChange = { trustedName = it; localMessage = null },
                    colors = fieldColors,
                )
                TrustedTextField(
                    label = "Phone number",
                    value = trustedPhone,
                    onValueChange = { trustedPhone = it; localMessage = null },
                    colors = fieldColors,
                    keyboardType = KeyboardType.Phone,
                )
                TrustedTextField(
                    label = "Email address (optional)",
                    value = trustedEmail,
                    onValueChange = { trustedEmail = it; localMessage = null },
                    colors = fieldColors,
                    keyboardType = KeyboardType.Email,
                )
                // Lowercased on every keystroke. The value is not checked against the roles listed
                // in the label, so any text reaches onInvite.
                TrustedTextField(
                    label = "Role: family / friend / neighbour / cpf / security / responder",
                    value = trustedRole,
                    onValueChange = { trustedRole = it.lowercase(); localMessage = null },
                    colors = fieldColors,
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Done,
                )

                // Whitespace-only fields count as blank, so at least one of name, phone or email
                // must have visible text. The fields are not reset after a successful call.
                TrustedButton(
                    text = "Invite Contact",
                    enabled = !isLoading,
                    onClick = {
                        if (trustedName.isBlank() && trustedPhone.isBlank() && trustedEmail.isBlank()) {
                            localMessage = "Enter at least a name, phone number, or email."
                        } else {
                            localMessage = null
                            // For example, a name of "", a phone of "0821234567", an email of ""
                            // and a role of "  " produce onInvite("", "0821234567", "", "family").
                            onInvite(trustedName, trustedPhone, trustedEmail, trustedRole.ifBlank { "family" })
                        }
                    },
                )
            }
        }

        Spacer(modifier = Modifier.height(18.dp))

        // Always shown, unlike the requests and other sections, so an empty circle displays its
        // emptyText.
        TrustedCircleSection(
            title = "My Trusted Circle",
            subtitle = "People you added. These are the contacts who can receive your alerts.",
            emptyText = "You have not added trusted contacts yet.",
            members = myTrustedContacts,
            isLoading = isLoading,
            onApprove = onApprove,
            onRemoveRequested = { pendingRemoveMember = it },
        )

        Spacer(modifier = Modifier.height(18.dp))

        TrustedCircleSection(
            title = "People Who Added Me",
            subtitle = "These are the people who added you to their circle. They stay separate from your own trusted contacts.",
            emptyText = "Nobody has added you as an approved trusted contact yet.",
            members = peopleWhoAddedMe,
            isLoading = isLoading,
            onApprove = onApprove,
            onRemoveRequested = { pendingRemoveMember = it },
        )

        // The leading spacer sits inside the condition so no extra gap appears when this section
        // is absent.
        if (otherConnections.isNotEmpty()) {
            Spacer(modifier = Modifier.height(18.dp))
            TrustedCircleSection(
                title = "Other Connections",
                subtitle = "Older or linked records that do not fit the main groups.",
                emptyText = "",
                members = otherConnections,
                isLoading = isLoading,
                onApprove = onApprove,
                onRemoveRequested = { pendingRemoveMember = it },
            )
        }

        Spacer(modifier = Modifier.height(18.dp))
        // Passing isLoading shows a spinner in this button while the rest only dim.
        TrustedButton("Refresh Trusted Circle", !isLoading, onRefresh, isLoading)
        Spacer(modifier = Modifier.height(12.dp))
        TrustedButton("Back to Home", !isLoading, onBack)
        Spacer(modifier = Modifier.height(24.dp))
    }

    // Copied to a local val because a delegated state property cannot be smart-cast to non-null.
    val removeTarget = pendingRemoveMember
    if (removeTarget != null) {
        // The dialog is drawn after the scaffold, so it appears over the whole screen.
        ConfirmTrustedCircleRemoveDialog(
            member = removeTarget,
            isLoading = isLoading,
            onDismiss = { pendingRemoveMember = null },
            onConfirm = {
                val memberId = removeTarget.id
                pendingRemoveMember = null
                if (memberId != null) onRemove(memberId)
            },
        )
    }
}

/**
 * Three pills share the row equally through weight(1f), whatever the digit counts are.
 */
@Composable
private fun TrustedCircleSummaryRow(
    trustedCount: Int,
    pendingCount: Int,
    addedMeCount: Int,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TrustedSummaryPill("My Circle", trustedCount, Modifier.weight(1f))
        TrustedSummaryPill("Requests", pendingCount, Modifier.weight(1f))
        TrustedSummaryPill("Added Me", addedMeCount, Modifier.weight(1f))
    }
}

@Composable
private fun TrustedSummaryPill(
    title: String,
    value: Int,
    modifier: Modifier = Modifier,
) {
    // The fixed height keeps all pills level even if a label wraps.
    GlassCard(modifier = modifier.height(70.dp)) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(8.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = value.toString(),
                color = MaterialTheme.colorScheme.onPrimary,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.90f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * The header shows the list size, for example "My Trusted Circle (3)". An empty list renders
 * emptyText, which may be an empty string.
 */
@Composable
private fun TrustedCircleSection(
    title: String,
    subtitle: String,
    emptyText: String,
    members: List<TrustedCircleMember>,
    isLoading: Boolean,
    onApprove: (Int) -> Unit,
    onRemoveRequested: (TrustedCircleMember) -> Unit,
) {
    GlassCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "$title (${members.size})",
                color = MaterialTheme.colorScheme.onPrimary,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge,
            )

            Spacer(modifier = Modifier.height(6.dp))

            Text(
                text = subtitle,
                color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.90f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )

            Spacer(modifier = Modifier.height(12.dp))

            if (members.isEmpty()) {
                Text(
                    text = emptyText,
                    color = MaterialTheme.colorScheme.onPrimary,
                    textAlign = TextAlign.Center,
                )
            } else {
                // A spacer goes between rows but not after the last one, so the card's bottom
                // padding stays even.
                members.forEachIndexed { index, member ->
                    TrustedMemberRow(
                        member = member,
                        isLoading = isLoading,
                        onApprove = onApprove,
                        onRemoveRequested = { onRemoveRequested(member) },
                    )
                    if (index != members.lastIndex) Spacer(modifier = Modifier.height(16.dp))
                }
            }
        }
    }
}

/**
 * Stacks, top to bottom, the display name, role and status, an optional direction line, an
 * optional contact line, then the action buttons.
 */
@Composable
private fun TrustedMemberRow(
    member: TrustedCircleMember,
    isLoading: Boolean,
    onApprove: (Int) -> Unit,
    onRemoveRequested: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val name = trustedMemberDisplayName(member)
        val contact = trustedMemberContactLine(member)

        Text(
            text = name,
            color = MaterialTheme.colorScheme.onPrimary,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )

        Spacer(modifier = Modifier.height(4.dp))

        // readableRole and readableStatus come from TrustedCircleMember and are shown as-is.
        Text(
            text = "Role: ${member.readableRole} • Status: ${member.readableStatus}",
            color = MaterialTheme.colorScheme.onPrimary,
            textAlign = TextAlign.Center,
        )

        val direction = trustedDirectionText(member)
        if (direction.isNotBlank()) {
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = direction,
                color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.90f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        if (contact.isNotBlank()) {
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = contact,
                color = MaterialTheme.colorScheme.onPrimary,
                textAlign = TextAlign.Center,
            )
        }

        Spacer(modifier = Modifier.height(8.dp))

        // Approve takes priority. The waiting text appears only for a pending outgoing invite the
        // user cannot approve.
        if (member.canApprove && member.id != null) {
            TrustedButton("Approve Invite", !isLoading, { onApprove(member.id) })
            Spacer(modifier = Modifier.height(8.dp))
        } else if (member.status.equals("pending", ignoreCase = true) && member.isOutgoing) {
            Text(
                text = "Waiting for this contact to approve the invite in their app.",
                color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.90f),
                textAlign = TextAlign.Center,
            )
            Spacer(modifier = Modifier.height(8.dp))
        }

        // Checked independently of the approve branch, so a pending request can show both Approve
        // Invite and Remove.
        if (member.canRemove && member.id != null) {
            // The button only raises the confirmation, and the actual removal happens in the
            // dialog's confirm handler.
            TrustedButton("Remove", !isLoading, onRemoveRequested)
        }
    }
}

@Composable
private fun ConfirmTrustedCircleRemoveDialog(
    member: TrustedCircleMember,
    isLoading: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    val name = trustedMemberDisplayName(member)

    // While loading, back-press and outside taps are ignored and both buttons are disabled, so the
    // dialog stays open until the request finishes.
    AlertDialog(
        onDismissRequest = { if (!isLoading) onDismiss() },
        title = { Text("Remove trusted contact?") },
        text = {
            Text(
                text = "Are you sure you want to remove $name from your Trusted Circle? This only removes this trusted-circle connection.",
            )
        },
        confirmButton = {
            Button(
                onClick = onConfirm,
                enabled = !isLoading,
            ) {
                Text("Remove")
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                enabled = !isLoading,
            ) {
                Text("Cancel")
            }
        },
    )
}

/**
 * Shows the other party. When the member counts as incoming, either by flag or by a
 * case-insensitive "incoming" direction, and is not outgoing, the owner is the person who added
 * you. Otherwise the trusted person is shown. isOutgoing overrides the incoming signals.
 */
private fun trustedMemberDisplayName(member: TrustedCircleMember): String {
    return if ((member.isIncoming || member.relationshipDirection.equals("incoming", ignoreCase = true)) && !member.isOutgoing) {
        member.ownerBestDisplayName
    } else {
        member.trustedBestDisplayName
    }
}

/**
 * Uses the same side-selection rule as trustedMemberDisplayName so the contact line matches the
 * shown name.
 */
private fun trustedMemberContactLine(member: TrustedCircleMember): String {
    val phone = if ((member.isIncoming || member.relationshipDirection.equals("incoming", ignoreCase = true)) && !member.isOutgoing) {
        member.ownerPhone
    } else {
        member.trustedPhone
    }
    val email = if ((member.isIncoming || member.relationshipDirection.equals("incoming", ignoreCase = true)) && !member.isOutgoing) {
        member.ownerEmail
    } else {
        member.trustedEmail
    }

    // Phone is preferred over email. A blank phone with a non-blank email gives an "Email: …"
    // line, and an empty result hides the row.
    return when {
        !phone.isNullOrBlank() -> "Phone: $phone"
        !email.isNullOrBlank() -> "Email: $email"
        else -> ""
    }
}

/**
 * canApprove alone is enough for a pending member to count as a request, even without any incoming
 * flag. isOutgoing is not checked here.
 */
private fun TrustedCircleMember.isIncomingTrustedCircleRequest(): Boolean {
    return status.equals("pending", ignoreCase = true) &&
        (canApprove || isIncoming || relationshipDirection.equals("incoming", ignoreCase = true))
}

/**
 * Unlike requests, an approved member flagged as outgoing is excluded, so one the user added does
 * not land in this list.
 */
private fun TrustedCircleMember.isIncomingApprovedConnection(): Boolean {
    return status.equals("approved", ignoreCase = true) &&
        (isIncoming || relationshipDirection.equals("incoming", ignoreCase = true)) &&
        !isOutgoing
}

/**
 * Excludes incoming requests, so a pending member with isOwner and canApprove both true goes to
 * Requests and not to My Trusted Circle.
 */
private fun TrustedCircleMember.isMyTrustedCircleContact(): Boolean {
    val direction = relationshipDirection?.lowercase().orEmpty()
    return (isOutgoing || isOwner || direction == "outgoing") && !isIncomingTrustedCircleRequest()
}

/**
 * Order matters here. The pending cases need the boolean flags, and the flags are checked before
 * relationshipDirection. For example, a pending member with both flags false and direction
 * "INCOMING" gets "They added you to their trusted circle.", not the request wording.
 */
private fun trustedDirectionText(member: TrustedCircleMember): String {
    return when {
        member.isIncoming && member.status.equals("pending", ignoreCase = true) ->
            "Incoming request — this person added you. Approve only if you trust them."
        member.isOutgoing && member.status.equals("pending", ignoreCase = true) ->
            "Outgoing invite — waiting for this person to approve."
        member.isIncoming -> "They added you to their trusted circle."
        member.isOutgoing || member.isOwner -> "You added this trusted contact."
        member.relationshipDirection.equals("incoming", ignoreCase = true) -> "They added you to their trusted circle."
        member.relationshipDirection.equals("outgoing", ignoreCase = true) -> "You added this trusted contact."
        else -> ""
    }
}

/**
 * Single-line so the IME action key moves focus. It defaults to Next, and only the role field sets
 * Done.
 */
@Composable
private fun TrustedTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    colors: TextFieldColors,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Next,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        colors = colors,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
        singleLine = true,
    )
}

/**
 * Opacity follows enabled alone, while clicks also stop when isLoading is true. The Refresh
 * button, passed !isLoading and isLoading, therefore dims, shows the spinner and ignores taps
 * during loading.
 */
@Composable
private fun TrustedButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
    isLoading: Boolean = false,
) {
    GlassCard(
        modifier = Modifier
            .fillMaxWidth()
            .height(58.dp)
            .alpha(if (enabled) 1f else 0.45f)
            .clickable(
                enabled = enabled && !isLoading,
                role = Role.Button,
                onClick = onClick,
            ),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 18.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The spinner replaces the label rather than sitting beside it, so the button keeps
            // its size.
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.height(22.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    strokeWidth = 2.dp,
                )
            } else {
                Text(
                    text = text,
                    color = MaterialTheme.colorScheme.onPrimary,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
    }
}

/**
 * White text, cursor and indicators on transparent containers let the surrounding card show
 * through. Unfocused and disabled states differ only by reduced alpha.
 */
@Composable
private fun trustedFieldColors(): TextFieldColors = TextFieldDefaults.colors(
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
    disabledLabelColor = Color.White.copy(alpha = 0.85f),
)
