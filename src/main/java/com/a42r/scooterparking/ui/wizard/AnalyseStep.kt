/*
 * Shows the report wizard's analysis step: a progress screen until the facts reach the READY
 * phase, then a summary the user checks before sending. The summary is driven by the uncertainty
 * list from WizardFlow. Whether that list is empty switches the status icon, the headline, the
 * checklist card, the photo check panel and the closing hint together. Taps either call
 * ReportViewModel methods directly or go out through the onEdit, onFixId, onOpen and onReplace
 * callbacks, so the caller owns navigation. The only local state is the file open in the photo
 * viewer. The helper composables below draw the sections, chips and badges.
 */
package com.a42r.scooterparking.ui.wizard

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.a42r.scooterparking.data.BrandRegistry
import com.a42r.scooterparking.domain.AiSuggestion
import com.a42r.scooterparking.ui.AiPhotoCheck
import com.a42r.scooterparking.ui.AnalyzingScreen
import com.a42r.scooterparking.ui.OperatorLogo
import com.a42r.scooterparking.ui.PhotoAnnotations
import com.a42r.scooterparking.ui.PhotoViewer
import com.a42r.scooterparking.ui.ReportViewModel
import com.a42r.scooterparking.ui.UrgentToggle
import com.a42r.scooterparking.ui.mergeSuggestion
import com.a42r.scooterparking.ui.replaceFlaggedPhoto
import com.a42r.scooterparking.ui.rerunPhotoCheck
import com.a42r.scooterparking.ui.setPrivacyOverride
import com.a42r.scooterparking.ui.setUrgent
import com.a42r.scooterparking.ui.reviewRecipient
import com.a42r.scooterparking.ui.sendHint
import java.io.File

/**
 * Passes every argument through unchanged. The default onFixId does nothing, so a caller that
 * omits it gets no box editor from the device chip's Fix button or from the photo grid.
 */
@Composable
fun AnalyseStep(
    vm: ReportViewModel,
    state: ReportViewModel.UiState,
    facts: WizardFacts,
    adders: PhotoAdders,
    onOpen: (PhotoSource) -> Unit,
    /** Replaces a photo with one from the given source. */
    onReplace: (File, PhotoSource) -> Unit,
    onEdit: (WizardStep) -> Unit,
    /** Opens the box editor for the device on the given photo. */
    onFixId: (File) -> Unit = { _ ->
        // intentional default
    },
) {
    // Until the analysis is ready, show the progress screen.
    if (facts.phase != ReportPhase.READY) { AnalyzingScreen(vm); return }
    // SummaryStep only enters the composition while the phase is READY. When the phase leaves
    // READY, its remembered viewer state is discarded, so returning shows the summary with no
    // photo open.
    SummaryStep(vm, state, facts, adders, onOpen, onReplace, onEdit, onFixId)
}

// ---------------- Summary ----------------

// The suggestion card's headline, the values it names and whether it is applied: a suggestion
// leaves the list once it is set.
private val AiSuggestion.summary: String? get() = "The AI reads another ${field.label}"
/**
 * A one-element list, so each suggestion card shows exactly one chip, built from the suggestion's
 * value.
 */
private val AiSuggestion.mainColours: List<String> get() = listOf(value)
/**
 * A constant false, so the Set button appears on every suggestion card in the loop below.
 */
private val AiSuggestion.approved: Boolean get() = false

/**
 * Draws the ready-state summary from top to bottom. It recomputes everything from facts and state
 * on each recomposition and keeps only the viewed file as local state.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SummaryStep(
    vm: ReportViewModel,
    state: ReportViewModel.UiState,
    facts: WizardFacts,
    adders: PhotoAdders,
    onOpen: (PhotoSource) -> Unit,
    onReplace: (File, PhotoSource) -> Unit,
    onEdit: (WizardStep) -> Unit,
    onFixId: (File) -> Unit,
) {
    // The order of this list is the order of the rows in the checklist card further down.
    val triggered = WizardFlow.uncertainties(facts)
    val reasons = triggered.map { it.kind }.toSet()
    // True only for an empty uncertainty list. One flag keeps the headline, checklist, photo check
    // and hint consistent with each other.
    val confident = triggered.isEmpty()
    // The file shown full screen, or null when the viewer is closed. It is remembered so a
    // recomposition does not close it.
    var viewing by remember { mutableStateOf<File?>(null) }
    // The viewer is emitted whenever a file is set. Privacy is looked up by absolute path, the
    // same key the photo grid receives through state.privacy.
    viewing?.let { f ->
        PhotoViewer(state.photoFiles, f, { state.privacy[it.absolutePath] }, {}, {
            // Clearing viewing after removal closes the viewer. Otherwise it would keep showing a
            // file that is no longer in photoFiles.
            vm.removePhoto(it); viewing = null
        }, { viewing = null },
        setOverride = vm::setPrivacyOverride)
    }
    StepColumn {
        // Who receives this for review.
        if (reviewRecipient.isNotBlank()) {
            // The empty onClick makes this chip display-only.
            AssistChip(
                onClick = {},
                label = { Text("Sending to: $reviewRecipient (team testing)") },
            )
        }
        // Status up front: traffic-light confidence.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // There is no content description, because the headline text beside the icon already
            // states the same status.
            Icon(
                if (confident) Icons.Filled.CheckCircle else Icons.Filled.Warning,
                contentDescription = null,
                tint = if (confident) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.error,
            )
            // Gap between the status icon and the headline.
            Spacer(Modifier.width(10.dp))
            Text(
                if (confident) "Ready to send" else "A few things to check",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.semantics { heading() },
            )
        }

        // While the AI re-reads the photos.
        if (state.reanalyzing) {
            // This column is shown only while state.reanalyzing is true. The "Updated" note below
            // uses the opposite condition, so the two never appear together.
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
                Text(
                    "Re-checking the photos with AI…",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // What a re-analysis changed.
        if (state.aiUpdated.isNotEmpty() && !state.reanalyzing) {
            Surface(
                shape = MaterialTheme.shapes.small,
                color = MaterialTheme.colorScheme.secondaryContainer,
            ) {
                Text(
                    "Updated: ${state.aiUpdated.joinToString(", ")}.",
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                )
            }
        }
        // Traffic-light chips: what the AI read and how sure it is.
        if (!state.multiDeviceOn) {
            // Chips are rebuilt from facts on every pass. In multi-device mode they are skipped,
            // and the per-device cards further down take their place.
            val chips = SummaryChips.features(facts)
            for (chip in chips) {
                // chip.photo is an index into photoFiles, and getOrNull turns an out-of-range
                // index into null. For example, index 3 with two photos gives null. In that case
                // openPhoto is also null and the chip shows no photo button.
                val idPhotoFile = chip.photo?.let { state.photoFiles.getOrNull(it) }
                // The photo button opens the chip's photo; on the device chip
                // it opens the box editor instead.
                val openPhoto = idPhotoFile?.let { f ->
                    { onFixIdOrView(chip, f, onFixId) { viewing = f } }
                }
                // Tapping the body of the device chip opens the box editor on idFixPhoto's pick,
                // which can differ from the chip's own photo. If there are no photos at all, it
                // falls back to the chip's wizard step, as every other chip does.
                FeatureChip(chip, vm, state, onClick = {
                    // The device chip goes to the ID photo when there is one.
                    val f = idFixPhoto(state)
                    if (chip.key == ChipKey.DEVICE && f != null) onFixId(f) else onEdit(chip.step)
                }, onPhoto = openPhoto)
            }
        }
        // Photo-specific AI facts (colours).
        for (s in state.aiSuggestions) {
            // One card per suggestion in state.aiSuggestions, in list order.
            OutlinedCard(modifier = Modifier.fillMaxWidth()) { // no onClick: informational
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("🎨", fontSize = 22.sp)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            s.summary ?: "Main colours",
                            style = MaterialTheme.typography.labelMedium,
                        )
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Each colour id is matched against PhotoAnnotations.features for a
                            // display label. An unknown id is shown as the raw id. The chips are
                            // disabled because they only display the value.
                            for (c in s.mainColours) AssistChip(onClick = {}, enabled = false, label = {
                                Text(PhotoAnnotations.features.find { it.id == c }?.label ?: c)
                            })
                        }
                    }
                    // "Set" only while the suggestion is not applied yet.
                    if (!s.approved) {
                        // The suggestion is applied through the view model. This card does not
                        // change any local state itself.
                        TextButton(onClick = { vm.mergeSuggestion(s) }) { Text("Set") }
                    }
                }
            }
        }
        // Shown only when at least one uncertainty was triggered, so it is never an empty card.
        if (!confident) OutlinedCard(modifier = Modifier.fillMaxWidth()) { // no onClick: informational
            // Fix what the AI flagged: each checklist item jumps to the step
            // that fixes it.
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    "Needs your attention",
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onErrorContainer,
                )
                // One row per uncertainty. The button is labelled with the target step's title and
                // sends that step to onEdit.
                for (u in triggered) Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        u.message,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The minimum height keeps the small text button large enough to tap.
                    TextButton(
                        onClick = { onEdit(u.step) },
                        modifier = Modifier.heightIn(min = 40.dp),
                    ) { Text(u.step.title) }
                }
            }
        }
        OutlinedCard(modifier = Modifier.fillMaxWidth()) { // content has its own edit targets
            // Photos: an embedded grid.
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The embedded grid shares the summary's callbacks. Adding a photo goes to onOpen,
                // and removing one goes to the view model. Replacing first calls forgetPhoto on
                // the old file, then asks the caller for a new one, always from the gallery.
                PhotoSet(
                    files = state.photoFiles,
                    privacy = state.privacy,
                    onAdd = onOpen,
                    onRemove = { f -> vm.removePhoto(f) },
                    onReplace = { f -> vm.forgetPhoto(f); onReplace(f, PhotoSource.GALLERY) },
                    onFixId = onFixId,
                    facts = facts,
                    embedded = true,
                )
            }
        }
        // Its result, state.multiDeviceOn, chooses between the feature chips above and the
        // per-device cards just below.
        MultiDeviceSwitch(vm, state)

        // Multi-device report: one problem-record card per machine.
        if (state.multiDeviceOn) OutlinedCard(modifier = Modifier.fillMaxWidth()) {
            // The per-device cards sit in one outlined card, shown only in multi-device mode.
            MultiDeviceCards(vm, state)
        }

        // Urgent flag, with the AI's reason when it gave one.
        UrgentToggle(
            urgent = state.urgent,
            reason = state.aiCheck?.urgentReason,
            onChange = vm::setUrgent,
        )

        // With several devices, the problems of all of them in one section.
        if (state.multiDeviceOn) {
            // Only the number of problems is shown here, in the error colour. Tapping opens the
            // problems step.
            SummarySection("Problems (all devices)", { onEdit(WizardStep.PROBLEMS) }) {
                Text("${state.issues.size}", color = MaterialTheme.colorScheme.error)
            }
        }
        // Tapping anywhere on this section opens the location step.
        SummarySection("Location", { onEdit(WizardStep.LOCATION) }) {
            // While gpsStatus is set, that message replaces the whole privacy summary below.
            if (state.gpsStatus != null)
                Text(state.gpsStatus)
            else {
                // True when at least one location part (coordinates, landmark or street) goes into
                // the email.
                val anyIncluded = listOf(state.includeLatLng, state.includeLandmark,
                    state.includeAddress).any { it }
                // The phone counts towards the badge too. For example, with only the phone
                // included, the badge shows included and the sender-address note is hidden.
                val contactIncluded = anyIncluded || state.phoneIncluded
                val green = Color(0xFF2E7D32)
                val badgeColor = if (contactIncluded) green else MaterialTheme.colorScheme.error
                // A blank suggestedAddress is checked first, so it wins over the include flags.
                // For example, includeLandmark true, rememberLandmark false and a found address
                // gives "landmark added to the email".
                val landmarkStatus = when {
                    state.suggestedAddress.isBlank() -> "no landmark found yet"
                    state.includeLandmark && state.rememberLandmark ->
                        "landmark added to the email and your notes"
                    state.includeLandmark -> "landmark added to the email"
                    else -> "landmark not included (never leaves your phone)"
                }
                Column(
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        ContactBadge(contactIncluded)
                        if (contactIncluded) {
                            Spacer(Modifier.width(6.dp))
                            // The extra recipient is appended only when reviewRecipient is not
                            // blank.
                            Text(
                                "operators" + if (reviewRecipient.isNotBlank()) " + $reviewRecipient (testing)" else "",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // The same condition as !contactIncluded. The note appears only when
                        // nothing from this section goes into the email.
                        if (!anyIncluded && !state.phoneIncluded) {
                            Spacer(Modifier.width(6.dp))
                            Text(
                                "mail app will still show your sender address",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    Text(
                        "Coordinates: ${if (state.includeLatLng) "in the email" else "not included"}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        "Landmark: $landmarkStatus",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // When the street is included, the address itself is shown instead of a status
                    // word.
                    Text(
                        when {
                            state.suggestedAddress.isBlank() -> "Nearest street: none found yet"
                            state.includeAddress -> state.suggestedAddress
                            else -> "Nearest street: not included"
                        },
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        if (state.phoneIncluded)
                            "Phone: read aloud, then included in the automated part only"
                        else "Phone: not included",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The record line gains a suffix only when the coordinates are included in the
                    // email.
                    val recordLine = "Your record: saved locally"
                    Text(
                        if (state.includeLatLng) "$recordLine, with your coordinates" else recordLine,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Shows the count of photos that still carry location data, pointing the user
                    // to the photo grid.
                    if (state.privacyWarnings.isNotEmpty())
                        Flag("Photos with location data: " +
                            state.privacyWarnings.size + " (strip them under Photos)")
                }
            }
        }
        // Notes, only when there are any.
        if (state.notes.isNotBlank()) {
            // Notes and Your details both send the user to the problems step.
            SummarySection("Notes", { onEdit(WizardStep.PROBLEMS) }) {
                Text(state.notes)
            }
        }
        SummarySection("Your details", { onEdit(WizardStep.PROBLEMS) }) {
            // The report counts as anonymous only when name and email are both blank. If only one
            // is set, the other leaves an empty slot in "Filed as". The phone is appended only
            // when present.
            Text(
                if (state.senderName.isBlank() && state.senderEmail.isBlank())
                    "Not filed — reports on this phone stay anonymous."
                else
                    "Filed as: ${state.senderName} <${state.senderEmail}>" +
                        if (state.senderPhone.isNotBlank()) ", ${state.senderPhone}" else "",
            )
        }
        // Copying the value into a local val lets Kotlin smart-cast it to non-null inside the if.
        val by = state.analysedBy
        if (by != null) Text(
            if (state.analysedByFallback)
                "Analysed by $by (backup model, your OpenRouter account)"
            else "Analysed by $by",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )

        // Photo check results, only while something is still unsure.
        if (!confident) AiPhotoCheck(
            state.aiCheck,
            gated = false,
            busy = state.reanalyzing,
            onRetry = { vm.rerunPhotoCheck(adders) },
            onReplace = { vm.replaceFlaggedPhoto(adders) },
            onAnnotationsChanged = {},
        )

        // The order of the branches matters: the unsure hint beats the record fallback note, and
        // that note beats the normal send hint.
        Text(
            when {
                !confident ->
                    "Check the details goes through the steps from the first unsure " +
                        "item. Or save it as a draft and finish it later from Home → Drafts."
                state.recordFallbackNote != null -> state.recordFallbackNote
                else -> sendHint(state.emailMethod, state.effectiveRecordOnWebsite)
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * The whole card is the tap target. The arrow's description comes from the lowercased title, so
 * "Your details" reads "Change your details".
 */
@Composable
private fun SummarySection(title: String, onClick: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // A tappable card: title in primary above its content.
    OutlinedCard(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(
            Modifier.padding(start = 16.dp, end = 8.dp, top = 10.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    title,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.semantics { heading() },
                )
                content()
            }
            // Arrow: tap to change.
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = "Change ${title.lowercase()}",
            )
        }
    }
}

/**
 * A one-line warning in the error colour. The icon has no description because the text carries the
 * message.
 */
@Composable
private fun Flag(text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Filled.Warning, contentDescription = null,
            Modifier.size(16.dp), tint = MaterialTheme.colorScheme.error)
        Spacer(Modifier.width(6.dp))
        Text(text, color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Wraps each label in a small tonal box and lets the boxes wrap onto further rows.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowChips(labels: List<String>) =
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for (l in labels) Surface(
            shape = MaterialTheme.shapes.small,
            color = MaterialTheme.colorScheme.secondaryContainer,
        ) {
            Text(
                l,
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }

/** The photo a needs-ID fix should open: the ID photo, else one with a device box, else the first. */
fun idFixPhoto(state: ReportViewModel.UiState): File? =
    (state.idPhoto?.let { p -> state.photoFiles.firstOrNull { it.absolutePath == p } })
        ?: state.photoFiles.firstOrNull { state.idBoxes.containsKey(it.absolutePath) }
        ?: state.photoFiles.firstOrNull()

/** The device chip opens the box editor on its photo; other chips open the viewer. */
private fun onFixIdOrView(chip: SummaryChip, f: File, onFixId: (File) -> Unit, viewer: () -> Unit) {
    // Only the device chip goes to the box editor. Every other chip opens the viewer callback.
    if (chip.key == ChipKey.DEVICE) onFixId(f) else viewer()
}

/**
 * One feature the AI read, coloured by how sure it is. The state is also
 * carried by a mark, so colour is never the only signal.
 */
@Composable
private fun FeatureChip(
    chip: SummaryChip,
    vm: ReportViewModel,
    state: ReportViewModel.UiState,
    onClick: () -> Unit,
    onPhoto: (() -> Unit)?,
) {
    // The when has no else branch, so each ChipState needs its own colour here.
    val color = when (chip.state) {
        ChipState.OK -> MaterialTheme.colorScheme.primary
        ChipState.CHECK -> MaterialTheme.colorScheme.tertiary
        ChipState.MISSING -> MaterialTheme.colorScheme.error
    }
    // The merged semantics makes a screen reader announce one phrase, the spoken text followed by
    // "Change". OK chips get a 1dp border; the other states get a thicker 2dp border.
    OutlinedCard(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) {
            contentDescription = "${chip.spoken}. Change"
        },
        border = BorderStroke((if (chip.state == ChipState.OK) 1 else 2).dp, color),
    ) {
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 10.dp).heightIn(min = 44.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The state's mark is drawn in the state colour, so the state does not depend on
            // colour alone.
            Text(chip.state.mark, color = color, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.width(10.dp))
            // The logo appears only on the operator chip with a non-blank brand text. If
            // currentBrand returns null, the logo falls back to a BrandRegistry lookup by that
            // text.
            if (chip.key == ChipKey.OPERATOR && state.brandText.isNotBlank()) {
                OperatorLogo(vm.currentBrand() ?: BrandRegistry.operator(state.brandText, ""), 28.dp)
                Spacer(Modifier.width(8.dp))
            }
            Column(Modifier.weight(1f)) {
                Text(
                    chip.title,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
                // A blank value is replaced by a placeholder that depends on the key, and long
                // values are cut to two lines.
                Text(
                    chip.value.ifBlank {
                        when (chip.key) {
                            ChipKey.OPERATOR -> "Not identified"
                            ChipKey.DEVICE -> "Not read"
                            else -> "None"
                        }
                    },
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // While checking, the note sits beside a small spinner. Otherwise the note is
                // shown only when it is not blank.
                if (chip.checking) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(12.dp), color = color, strokeWidth = 2.dp)
                        Spacer(Modifier.width(6.dp))
                        Text(chip.note, color = color, style = MaterialTheme.typography.bodySmall)
                    }
                } else if (chip.note.isNotBlank()) {
                    Text(chip.note, color = color, style = MaterialTheme.typography.bodySmall)
                }
            }
            Column(horizontalAlignment = Alignment.End) {
                // The percentage is shown only when the chip carries one.
                chip.pct?.let {
                    Text(
                        "$it%",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
                // The button needs both a callback and a photo index. onPhoto is null when that
                // index is outside photoFiles. The device chip labels it Fix because it opens the
                // box editor.
                if (onPhoto != null && chip.photo != null) {
                    TextButton(
                        onClick = onPhoto,
                        modifier = Modifier.heightIn(min = 40.dp),
                        contentPadding = PaddingValues(horizontal = 8.dp),
                    ) { Text(if (chip.key == ChipKey.DEVICE) "Fix" else "Photo") }
                }
            }
        }
    }
}

/**
 * The polite live region makes screen readers read the message once it appears, without cutting
 * off what they are already saying.
 */
@Composable
fun LocationWaiting(message: String) {
    // Announced when it appears.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
    ) {
        // A small spinner sits beside the waiting message.
        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(10.dp))
        Text(message, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * Draws a small badge: a 12% alpha fill with a full-colour border and text. It uses the same
 * colour literal as the location summary's "green" value. The semantics give readers a full
 * sentence instead of the check or cross glyph.
 */
@Composable
fun ContactBadge(included: Boolean) {
    val color = if (included) Color(0xFF2E7D32) else MaterialTheme.colorScheme.error
    Surface(
        shape = MaterialTheme.shapes.small,
        color = color.copy(alpha = 0.12f),
        border = BorderStroke(1.dp, color),
        modifier = Modifier.semantics {
            contentDescription =
                if (included) "Included in the email to the operator"
                else "Not included in the email to the operator"
        },
    ) {
        Text(
            if (included) "✓ Included" else "✗ Not included",
            color = color,
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
        )
    }
}
