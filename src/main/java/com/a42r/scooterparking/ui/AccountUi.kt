/*
 * Renders the account parts of the report screen in Compose: a signed-out reminder card, a small
 * info note, a host for the sign-in and profile-conflict dialogs, and the account sections. The
 * composables that take a ReportViewModel read its state and send every user choice back through
 * its methods, so the view model owns the state and this code only renders it and forwards events.
 * AccountDialogsHost shows the sign-in sheet while signInSheetOpen is set and an Activity is
 * available, and it shows a conflict dialog while profileConflict is non-null.
 * AccountProfileSections branches on signedIn. When signed out it offers sign-in and returns
 * early. When signed in it builds an email picker from verified addresses and adds the sign-in
 * methods card and the public profile.
 */
package com.a42r.scooterparking.ui

import android.app.Activity
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.a42r.scooterparking.BuildConfig
import com.a42r.scooterparking.cloud.CloudApi
import com.a42r.scooterparking.cloud.CloudLinks
import com.a42r.scooterparking.cloud.ProfileFields
import com.a42r.scooterparking.cloud.SignInMethodsCard
import com.a42r.scooterparking.cloud.SignInSheet

/** Reminder shown when reporting while signed out; the sign-in alert card
 *  renders exactly this. */
internal const val SIGN_IN_ALERT_TEXT =
    "Sign in to record your reports on the website (history, map, stats). " +
        "Reports are still emailed from your own account straight away — " +
        "signing in just keeps a record of them on reports.example."

/**
 * A gentle alert that, while signed out, a report will only be emailed,
 * with one-tap buttons to sign in or to decline.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SignInAlertCard(
    onSignIn: () -> Unit,
    onDecline: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is applied first and fillMaxWidth is added after it, so the card
    // always spans the available width.
    ElevatedCard(modifier = modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon is decorative because the heading beside it says the same thing, so
                // screen readers skip it.
                Icon(
                    Icons.Filled.AccountCircle,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                )
                Spacer(Modifier.width(10.dp))
                // Heading semantics let accessibility users jump straight to this title.
                Text(
                    "You're not signed in",
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.semantics { heading() },
                )
            }
            Text(
                SIGN_IN_ALERT_TEXT,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The buttons sit at the end of the row and wrap onto a new line, 4.dp below, when
            // both don't fit, for example at large font scales.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The spoken description replaces the visible "Not now" label, so screen readers
                // announce the action as declining sign-in.
                TextButton(
                    onClick = onDecline,
                    modifier = Modifier.semantics { contentDescription = "Don't sign in" },
                ) {
                    Text("Not now")
                }
                Button(
                    onClick = onSignIn,
                    modifier = Modifier.semantics { contentDescription = "Sign in" },
                ) { Text("Sign in") }
            }
        }
    }
}

/**
 * A quiet informational note: an info icon followed by the given text
 * in secondary colour, read as one element by accessibility services.
 */
@Composable
fun SignInFallbackNote(text: String) {
    // Merging descendants makes the icon and the text a single focus stop.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {},
        verticalAlignment = Alignment.Top,
    ) {
        // The icon is 18.dp to suit bodySmall text, and Alignment.Top keeps it beside the first
        // line when the text wraps.
        Icon(
            Icons.Filled.Info,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Hosts the account-flow dialogs: the sign-in sheet and the profile
 * conflict prompt, which compares the account's and the phone's details
 * field by field.
 */
@Composable
fun AccountDialogsHost(vm: ReportViewModel) {
    // Collecting the flow as state recomposes the host on every state emission.
    val state by vm.state.collectAsState()
    // The safe cast gives null when the context is not an Activity, and then the sign-in sheet is
    // not shown even if signInSheetOpen is true.
    val activity = LocalContext.current as? Activity

    if (state.signInSheetOpen && activity != null) {
        // One CloudApi is kept across recompositions while the sheet is shown; once the sheet
        // leaves composition, reopening it builds a new one.
        val api = remember { CloudApi(activity) }
        SignInSheet(activity, api, onDismiss = { vm.closeSignIn() }, onSignedIn = { vm.onSignedIn() })
    }

    state.profileConflict?.let { conflict ->
        val current = state.profile
        // Matching the button labels, confirm passes keepCurrent = false to take the account's
        // details, and dismiss passes keepCurrent = true to keep the phone's.
        AlertDialog(
            // The conflict is only resolved through one of the two buttons.
            onDismissRequest = {},
            confirmButton = {
                TextButton(onClick = { vm.dismissProfileConflict(keepCurrent = false) }) {
                    Text("Use account details")
                }
            },
            dismissButton = { TextButton(onClick = { vm.dismissProfileConflict(keepCurrent = true) }) { Text("Keep mine") } },
            title = { Text("Account details changed") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "Your account and this phone have different details. Reports use the ones you keep, and later changes sync both ways.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The account side comes from the conflict's fields, and the phone side comes
                    // from state.profile as read at this composition.
                    DetailsCompare(title = "Your account", name = conflict.fields.name, email = conflict.fields.email, phone = conflict.fields.phone)
                    DetailsCompare(title = "This phone", name = current.name, email = current.email, phone = current.phone)
                }
            },
        )
    }
}

/**
 * Shows one labelled summary per source, and merged semantics read the title and the details
 * together.
 */
@Composable
private fun DetailsCompare(title: String, name: String, email: String, phone: String) {
    Column(
        modifier = Modifier.semantics(mergeDescendants = true) {},
    ) {
        Text(title, style = MaterialTheme.typography.labelLarge)
        // Blank fields are dropped before joining. For example, name "N", a blank email and phone
        // "P" give "N · P", and all blank fields give an empty string, which shows as "Nothing
        // set".
        val line = listOf(name, email, phone).filter { it.isNotBlank() }.joinToString(" · ")
        Text(line.ifBlank { "Nothing set" }, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * The account-related sections.
 *
 * Signed out (with a cloud backend configured): a short explanation and a
 * sign-in button. Signed in: the report email picker, where only verified
 * addresses are selectable and a typed unverified address is listed but
 * disabled; the sign-in methods card; the public profile; and any account
 * sync note.
 */
@Composable
fun AccountProfileSections(vm: ReportViewModel, state: ReportViewModel.UiState) {
    // A null activity leaves api null, which hides the sign-in methods card and makes the profile
    // link use the plain web URL.
    val activity = LocalContext.current as? Activity

    if (!state.signedIn) {
        // Without a cloud backend there is no account to set up, so nothing is shown.
        if (state.cloudConfigured) SectionCard("Your account") {
            Text(
                "Signed out: the email above only goes in your reports. Sign in to use your " +
                    "account's verified addresses and skip the confirmation emails.",
                style = MaterialTheme.typography.bodySmall,
            )
            Button(
                onClick = { vm.signIn() },
                modifier = Modifier.semantics { contentDescription = "Sign in with a magic link" },
            ) { Text("Sign in") }
        }
        // Returning here keeps the sync effect and every signed-in section out of composition
        // while signed out.
        return
    }

    // Refresh the account each time the signed-in section enters composition.
    LaunchedEffect(Unit) { vm.syncProfileWithAccount() }

    // The account may be null while it is still loading, and each use below handles that case.
    val account = state.account
    // Keyed on activity, so a new CloudApi is built only if the Activity instance changes.
    val api = remember(activity) { activity?.let { CloudApi(it) } }

    SectionCard("Report email") {
        Text(
            "Reports use one of your account's verified addresses, so they skip the " +
                "confirmation email.",
            style = MaterialTheme.typography.bodySmall,
        )
        val verified = account?.verifiedEmails.orEmpty()
        val typedEmail = state.profile.email
        // The typed email is listed only when it is non-blank, the account is loaded and the
        // address is unverified. For example, verified A and B with typed C give three rows, with
        // C disabled; typed A gives just A and B.
        val options = verified + listOfNotNull(
            typedEmail.takeIf { it.isNotBlank() && account != null && !account.isVerified(it) },
        )
        // While loading, verified is empty and the typed email is excluded, so the loading text is
        // the only content.
        if (account == null) {
            Text("Loading your account…", style = MaterialTheme.typography.bodySmall)
        }
        Column(modifier = Modifier.selectableGroup()) {
            options.forEach { email ->
                val isVerified = account?.isVerified(email) == true
                // The selection is not stored here. It is derived from the profile email through
                // ProfileFields.sameEmail, and a click passes the row's address to
                // vm.onProfileChange.
                val selected = ProfileFields.sameEmail(email, typedEmail)
                // The whole row is the radio target, with at least 48.dp of height for touch, and
                // unverified rows cannot be selected.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .selectable(
                            selected = selected,
                            enabled = isVerified,
                            role = Role.RadioButton,
                            onClick = { vm.onProfileChange(email) },
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A null onClick leaves clicks to the row's selectable, so there is one touch
                    // target and one accessibility node.
                    RadioButton(selected = selected, onClick = null, enabled = isVerified)
                    Spacer(Modifier.width(12.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(email, style = MaterialTheme.typography.bodyLarge)
                        // The warning appears only on the unverified typed address, which is the
                        // only row that can fail isVerified.
                        if (!isVerified) Text(
                            "This phone only — not verified. Add it below to verify it.",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            }
        }
    }

    // The card needs a live Activity and an API client, so without them it is left out.
    if (activity != null && api != null) {
        // Messages from the card are shown as long toasts, and email changes are forwarded to the
        // view model.
        SignInMethodsCard(
            activity = activity,
            api = api,
            notify = { msg -> Toast.makeText(activity, msg, Toast.LENGTH_LONG).show() },
            onChanged = { vm.onAccountEmailsChanged(it) },
            title = "Verified emails and sign-in methods",
        )
    }

    // Public profile: shown read-only; the nickname and avatar are edited on the website.
    if (account != null) SectionCard("Public profile") {
        Text(
            "Shown on the website instead of your name. Change it, or your avatar, on " +
                "your website profile.",
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            account.nickname.ifBlank { "No nickname yet" },
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.semantics {
                // The spoken text adds a "Public nickname" prefix so the bare value has context,
                // and it falls back to the same placeholder that is shown.
                contentDescription = if (account.nickname.isBlank()) "No nickname yet"
                else "Public nickname: ${account.nickname}"
            },
        )
        // With an API client and an Activity, the link goes through startSignInUrl toward
        // "/profile". Otherwise it uses BuildConfig.WEB_BASE_URL plus "/profile".
        OutlinedButton(onClick = {
            val profileUrl = if (api != null && activity != null)
                api.startSignInUrl("", api.cloudBase, "/profile")
            else
                BuildConfig.WEB_BASE_URL + "/profile"
            CloudLinks.openInBrowser(
                activity,
                profileUrl,
            ) { msg ->
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
            }
        }) { Text("Open public profile") }
    }

    // The sync note is shown only when the state carries one.
    state.accountSyncNote?.let {
        Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
    }
}
