package com.a42r.scooterparking.cloud

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.a42r.scooterparking.domain.SecurePrefs
import kotlinx.coroutines.flow.filterNotNull

/**
 * Account and website recording: sign-in, the record-on-website switch with the last sync status,
 * the public profile, the sign-in methods and what is recorded. Signing in opens [SignInSheet].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CloudSyncScreen(activity: CloudSyncActivity) {
    val api = remember { CloudApi(activity) }
    val prefs = remember { CloudPrefs(activity) }
    val securePrefs = remember { SecurePrefs(activity) }
    val scope = activity.lifecycleScope
    // Null while signed out; a blank address still counts as signed in.
    val email = remember { mutableStateOf(if (CloudAuth.isSignedIn(activity)) CloudAuth.email(activity) ?: "" else null) }
    val enabled = remember { mutableStateOf(prefs.enabled) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val signingIn = remember { mutableStateOf(false) }
    val declined = remember { mutableStateOf(securePrefs.signInDeclined) }
    val profileLoaded = remember { mutableStateOf(false) }
    val publicName = remember { mutableStateOf("") }
    val leaderboard = remember { mutableStateOf(false) }
    val earlier = remember { mutableIntStateOf(0) }
    // The stored last status until CloudSync reports a newer one.
    val syncStatus = produceState(prefs.lastStatus) { CloudSync.status.filterNotNull().collect { value = it } }

    // The profile loads once per sign-in; signing out resets profileLoaded.
    LaunchedEffect(email.value, profileLoaded.value) {
        if (email.value != null && !profileLoaded.value) runCatching { api.getMe() }
            .onSuccess {
                publicName.value = if (it.isNull("public_name")) "" else it.optString("public_name")
                leaderboard.value = it.optBoolean("leaderboard_opt_in")
                profileLoaded.value = true
            }
            .onFailure { message.value = "Couldn't load your profile: ${it.message}" }
    }
    LaunchedEffect(enabled.value) { earlier.intValue = if (enabled.value) CloudSync.pendingEarlierCount(activity) else 0 }

    if (signingIn.value) SignInSheet(
        activity, api,
        onDismiss = { signingIn.value = false },
        onSignedIn = {
            signingIn.value = false
            email.value = CloudAuth.email(activity) ?: ""
        },
    )

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Website & sync") },
                navigationIcon = { CloseButtonContent(activity)() },
            )
        },
    ) { padding ->
        Column(
            Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            message.value?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary) }
            SectionCard("Account") {
                SignInSection(activity, email, busy, message, signingIn, declined, securePrefs, scope, profileLoaded)(this)
            }
            SectionCard("Website") {
                SyncSectionContent(activity, email, enabled, message, signingIn, busy, earlier, prefs, syncStatus)(this)
            }
            if (email.value != null) {
                SectionCard("Public profile") {
                    ProfileSection(publicName, profileLoaded, leaderboard, busy, api, scope, message)
                }
                SignInMethodsCard(activity, api, notify = MessageUpdater(message), title = "Sign-in methods")
            }
            SectionCard("What is recorded") {
                SectionDescription(api)(this)
                Row {
                    TextButton(onClick = openBaseUrl(activity, api)) { Text("Open the website") }
                    if (email.value != null) TextButton(onClick = openMeUrl(activity, api)) { Text("My account on the website") }
                }
            }
        }
    }
}

/** A titled card; the sections of the cloud screens are its [content]. */
@Composable
internal fun SectionCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    ElevatedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.semantics { heading() })
            content()
        }
    }
}
