/*
 * Draws the AI settings screen as one scrolling column of cards, with a single model picker sheet
 * over it. Some settings come from vm.state and change through view-model calls: whether a key is
 * stored, the key gate, the send method, website recording and the profile. The main model, the
 * backup settings and telemetry are held in remembered local copies. These copies are written to
 * SecurePrefs and then set from the written value or read back, so the screen shows what was
 * stored. One remembered OpenRouterAccount serves both the key checks and the model list, and
 * PickFor tells the sheet which setting a chosen id replaces.
 */
package com.a42r.scooterparking.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.a42r.scooterparking.cloud.CloudSyncActivity
import com.a42r.scooterparking.cloud.SignInGate
import com.a42r.scooterparking.domain.FallbackPolicy
import com.a42r.scooterparking.domain.KeyCheck
import com.a42r.scooterparking.domain.KeyDisabled
import com.a42r.scooterparking.domain.ModelPicking
import com.a42r.scooterparking.domain.OModel
import com.a42r.scooterparking.domain.OpenRouterAccount
import java.util.Locale
import kotlinx.coroutines.launch

/** Which model setting the picker sheet replaces. */
private enum class PickFor { MAIN, BACKUP }

/**
 * AI settings: the OpenRouter key (checked with OpenRouter, with its balance), the model the
 * analysis uses, the backup model for when that one is unavailable, and the anonymous AI
 * telemetry opt-in; how reports are sent, the website recording (on the sync screen), and the
 * reporter's own details above the account. Everything is kept in
 * [com.a42r.scooterparking.domain.SecurePrefs], the recording in the website's own settings.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AiSettingsScreen(vm: ReportViewModel) {
    val state by vm.state.collectAsState()
    val prefs = vm.app.securePrefs
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // remember keeps the same account object across recompositions, so the key checks and the
    // model listing use one instance.
    val account = remember { OpenRouterAccount() }
    // Seeded once from the stored key; edits stay local until Save key hands them to the view
    // model.
    var keyText by remember { mutableStateOf(prefs.openRouterKey.orEmpty()) }
    // Null means no result line is shown.
    var check by remember { mutableStateOf<KeyCheck?>(null) }
    var checking by remember { mutableStateOf(false) }
    var model by remember { mutableStateOf(prefs.aiModel) }
    var fallback by remember { mutableStateOf(prefs.fallbackSettings()) }
    var telemetry by remember { mutableStateOf(prefs.telemetryEnabled) }
    var models by remember { mutableStateOf<List<OModel>>(emptyList()) }
    // Starts true so the picker shows its loading state until the first models() call returns.
    var loadingModels by remember { mutableStateOf(true) }
    var picking by remember { mutableStateOf<PickFor?>(null) }

    // Runs in the screen's coroutine scope. checking stays true until vm.checkAiKey returns, which
    // disables Check again and shows the progress line instead of any earlier result.
    fun runCheck() {
        scope.launch {
            checking = true
            check = vm.checkAiKey(account)
            checking = false
        }
    }
    // Runs once when the screen enters composition. runCheck launches its own coroutine, so the
    // model list loads without waiting for the key check.
    LaunchedEffect(Unit) {
        // A stored key is checked on opening, so its balance shows.
        if (!prefs.openRouterKey.isNullOrBlank()) runCheck()
        models = account.models()
        loadingModels = false
    }
    // Falls back to the raw id when the list is still empty or lacks that id. For example, before
    // the models load, the subtitle reads "google/gemini-2.5-flash" rather than its name and cost.
    fun nameOf(id: String) = models.firstOrNull { it.id == id }?.let { "${it.name} · ${it.costLabel}" } ?: id

    Scaffold(topBar = {
        TopAppBar(
            title = { Text("AI settings") },
            navigationIcon = {
                IconButton(onClick = { vm.goBack() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                }
            },
        )
    }) { pad ->
        Column(
            Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SectionCard("OpenRouter key") {
                Text(
                    "The AI reads your photos through OpenRouter, with your own key and credits.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MutedText,
                )
                OutlinedTextField(
                    value = keyText,
                    onValueChange = { keyText = it },
                    label = { Text("OpenRouter key") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The old result is cleared first, and a check runs only for non-blank text,
                    // so clearing the field removes the result line without a call.
                    Button(onClick = {
                        vm.saveAiKey(keyText)
                        check = null
                        if (keyText.isNotBlank()) runCheck()
                    }) { Text("Save key") }
                    // Enabled from the view model's hasAiKey, not from keyText, so unsaved typing
                    // does not enable it.
                    OutlinedButton(onClick = { runCheck() }, enabled = state.hasAiKey && !checking) { Text("Check again") }
                }
                when {
                    // While a check runs, the progress line replaces the previous result.
                    checking -> Text("Checking the key…", style = MaterialTheme.typography.bodyMedium)
                    check != null -> Text(checkLine(check!!), style = MaterialTheme.typography.bodyMedium)
                }
                state.keyDisabled?.let { KeyDisabledNote(it) }
            }

            SectionCard("Model") {
                SettingsRow(SettingsItem(
                    title = "Model for the analysis",
                    subtitle = nameOf(model),
                    icon = { Icon(Icons.Filled.Psychology, contentDescription = null) },
                    onClick = { picking = PickFor.MAIN },
                ))
            }

            SectionCard("Fallback") {
                // On writes FallbackPolicy.DEFAULT_MODEL and off writes blank. fallbackSettings
                // derives enabled from a non-blank model, so reading it back gives the new switch
                // state. Turning it on again replaces any backup picked earlier with the default.
                SwitchRow("Use a backup model when the main one is unavailable", fallback.enabled) { on ->
                    prefs.aiFallbackModel = if (on) FallbackPolicy.DEFAULT_MODEL else ""
                    fallback = prefs.fallbackSettings()
                }
                if (fallback.enabled) {
                    SettingsRow(SettingsItem(
                        title = "Backup model",
                        subtitle = nameOf(fallback.model),
                        icon = { Icon(Icons.Filled.SwapHoriz, contentDescription = null) },
                        onClick = { picking = PickFor.BACKUP },
                    ))
                    // Both ids are passed along with their entries in the loaded list, or null
                    // when an id is not listed; a non-null note shows in the error colour.
                    ModelPicking.backupNote(
                        fallback.model, models.firstOrNull { it.id == fallback.model }, model, models.firstOrNull { it.id == model },
                    )?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error) }
                    // The auto flag is stored on its own and survives turning the fallback off and
                    // on.
                    SwitchRow("Switch to it without asking", fallback.auto) { on ->
                        prefs.aiFallbackAuto = on
                        fallback = prefs.fallbackSettings()
                    }
                }
            }

            SectionCard("Telemetry") {
                // The local copy is set from the switch rather than read back. With it off,
                // TelemetryWorker clears any queued events on its next run.
                SwitchRow("Send anonymous AI-availability stats", telemetry) { on ->
                    prefs.telemetryEnabled = on
                    telemetry = on
                }
                Text(
                    "Error type, model and timings only: no photos, location or personal details.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MutedText,
                )
            }
            SectionCard("Sending") {
                // Off maps to "mailapp"; any stored method other than "gmail" shows the switch
                // off.
                SwitchRow("Send with Gmail", state.emailMethod == "gmail") { on ->
                    vm.setEmailMethod(if (on) "gmail" else "mailapp")
                }
                // The hint depends on both the send method and the effective website-recording
                // setting.
                Text(
                    sendHint(state.emailMethod, state.effectiveRecordOnWebsite),
                    style = MaterialTheme.typography.bodySmall,
                    color = MutedText,
                )
            }

            SectionCard("Website") {
                // Recording cannot be changed here; the row shows its effective state and opens
                // the sync screen.
                SettingsRow(SettingsItem(
                    title = SignInGate.RECORD_LABEL,
                    subtitle = if (state.effectiveRecordOnWebsite) "On" else "Off",
                    icon = { Icon(Icons.Filled.Public, contentDescription = null) },
                    onClick = { CloudSyncActivity.open(context) },
                ))
            }

            SectionCard("Personal settings") {
                // Each edit calls vm.updateProfile with a copy that changes one field, so the
                // other details and switches keep their current values. The fields show
                // state.profile, so typed text appears once the view model's state carries it.
                val profile = state.profile
                ProfileDetail("Your name", profile.name, { v -> vm.updateProfile { it.copy(name = v) } },
                    "Name in reports", profile.includeName) { on -> vm.updateProfile { it.copy(includeName = on) } }
                ProfileDetail("Your email", profile.email, { v -> vm.updateProfile { it.copy(email = v) } },
                    "Email in reports", profile.includeEmail) { on -> vm.updateProfile { it.copy(includeEmail = on) } }
                ProfileDetail("Your phone", profile.phone, { v -> vm.updateProfile { it.copy(phone = v) } },
                    "Phone in reports", profile.includePhone) { on -> vm.updateProfile { it.copy(includePhone = on) } }
                Text(
                    "They go into a report when you turn on “Share my contact details” on its Problems step.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MutedText,
                )
            }
            AccountProfileSections(vm, state)
            Spacer(Modifier.height(16.dp))
        }
    }

    // The sheet shows while picking is non-null; both a replacement and a dismissal set it back to
    // null, which closes it.
    picking?.let { which ->
        ModelPickerSheet(
            title = if (which == PickFor.MAIN) "Model for the analysis" else "Backup model",
            models = models,
            loading = loadingModels,
            currentId = if (which == PickFor.MAIN) model else fallback.model,
            onReplace = { id ->
                if (which == PickFor.MAIN) {
                    // The main model goes through the view model, but the remembered copy must
                    // also be set because it is not read from state.
                    vm.setAiModel(id)
                    model = id
                } else {
                    // The backup is written straight to prefs and then read back, so the sheet's
                    // currentId and the note above follow the stored value.
                    prefs.aiFallbackModel = id
                    fallback = prefs.fallbackSettings()
                }
                picking = null
            },
            onDismiss = { picking = null },
        )
    }
}

/** What a key check found, in words. */
private fun checkLine(check: KeyCheck): String = when (check) {
    is KeyCheck.Valid -> "Key accepted · balance " +
        (check.balanceUsd?.let { "$" + "%.2f".format(Locale.US, it) } ?: "unknown")
    // The when has no else branch, so it compiles only while these cases cover KeyCheck; a new
    // kind needs its own line here. A valid key's balance prints with two decimals in the US
    // locale, e.g. 3.5 becomes "$3.50".
    KeyCheck.Invalid -> "OpenRouter refused this key."
    KeyCheck.Unknown -> "Couldn't reach OpenRouter to check the key."
}

/** Why AI is off for this key, and what fixes it. */
@Composable
private fun KeyDisabledNote(disabled: KeyDisabled) {
    // Both lines of text come from the gate's problem: first what is wrong, then what fixes it.
    Surface(color = MaterialTheme.colorScheme.errorContainer, shape = MaterialTheme.shapes.small) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(disabled.problem.banner, style = MaterialTheme.typography.bodyMedium)
            Text(disabled.problem.fix, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** A tappable settings row drawn from its [SettingsItem]. */
@Composable
private fun SettingsRow(item: SettingsItem) {
    // The whole list item is the click target, not only its text.
    ListItem(
        modifier = Modifier.clickable(onClick = item.onClick),
        headlineContent = { Text(item.title) },
        supportingContent = { Text(item.subtitle, color = MutedText) },
        leadingContent = item.icon,
    )
}

/** A line of text with a switch; the whole row toggles. */
@Composable
internal fun SwitchRow(text: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The Switch has a null onCheckedChange, so it takes no input of its own. Every tap, on it or
    // on the text, goes through the row's toggleable, and accessibility services see one switch.
    Row(
        Modifier.fillMaxWidth().toggleable(value = checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text the remaining width and pushes the switch to the row's end.
        Text(text, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Switch(checked = checked, onCheckedChange = null)
    }
}

/** One of the reporter's details under Personal settings, and whether it goes into reports. */
@Composable
private fun ProfileDetail(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    includeLabel: String,
    included: Boolean,
    onInclude: (Boolean) -> Unit,
) {
    // A controlled field: it shows only the passed value, and every keystroke goes to
    // onValueChange.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    SwitchRow(includeLabel, included, onInclude)
}
