package com.a42r.scooterparking.ui

import androidx.lifecycle.viewModelScope
import com.a42r.scooterparking.domain.PhotoPrivacy
import com.a42r.scooterparking.domain.PhotoSend
import com.a42r.scooterparking.domain.Privacy
import com.a42r.scooterparking.domain.PrivacyChoice
import com.a42r.scooterparking.domain.PrivacyFinding
import com.a42r.scooterparking.domain.RedactBox
import com.a42r.scooterparking.domain.UserRedaction
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The photo-privacy members of ReportViewModel: the reviewer's decisions in UiState.privacy
// (keyed by the photo's absolute path), and the blurred copies a send attaches.

/** Replaces the privacy of [file], starting from an empty one. */
private fun ReportViewModel.updatePrivacy(file: File, change: (PhotoPrivacy) -> PhotoPrivacy) = _state.update { s ->
    val path = file.absolutePath
    // A photo with no entry starts from a default PhotoPrivacy, so the change always applies.
    s.copy(privacy = s.privacy + (path to change(s.privacy[path] ?: PhotoPrivacy())))
}

/** Marks [finding] on [file] "not personal info, keep visible" ([on]), or flags it again. */
fun ReportViewModel.setPrivacyOverride(file: File, finding: PrivacyFinding, on: Boolean) =
    updatePrivacy(file) { it.withOverride(finding, on) }

/** The review prompt's decision for [file]: blur its findings or keep it as is, in place of any redaction of the user's. */
fun ReportViewModel.setPrivacyChoice(file: File, choice: PrivacyChoice) =
    updatePrivacy(file) { it.copy(choice = choice, redaction = null) }

/**
 * The redaction editor's result for [file]: its boxes (none removes the redaction) and the boxes
 * the user kept visible, whose findings become overridden.
 */
fun ReportViewModel.applyRedaction(file: File, redaction: UserRedaction, overridden: List<RedactBox>) =
    updatePrivacy(file) { it.withOverriddenBoxes(overridden).withRedaction(redaction) }

/** The vehicle ID is read from [file]; its marked box, if any, comes with it. */
fun ReportViewModel.usePhotoForId(file: File) =
    _state.update { it.copy(idPhoto = file.absolutePath, idBox = it.idBoxes[file.absolutePath]) }

/** Tries again to make the blurred copy of [file] whose blur failed; it is sendable once that works. */
fun ReportViewModel.retryRedaction(file: File) {
    // A file with no privacy entry has nothing to blur, so nothing is retried.
    val p = _state.value.privacy[file.absolutePath] ?: return
    viewModelScope.launch {
        // The blurred copy is made off the main thread.
        val copy = withContext(Dispatchers.IO) { ReportViewModelRetryRedactionCopy(this@retryRedaction, file, p)() }
        // Only the success is recorded here; preparePhotos makes the copy the send attaches.
        if (copy != null) _state.update { it.copy(redactionFailed = it.redactionFailed - file.absolutePath) }
        else setTransientError("Photo ${_state.value.photoFiles.indexOf(file) + 1} still couldn't be blurred. Remove it or try again.")
    }
}

/**
 * The photos a send attaches, as [Privacy.sendDecision] rules from [st]'s privacy: a photo that
 * will be blurred goes as its blurred copy, any other as the original, and a photo whose copy
 * couldn't be made goes not at all and is listed in UiState.redactionFailed (fail closed).
 * Photos left out of the report are the excluded ones.
 */
fun ReportViewModel.preparePhotos(st: ReportViewModel.UiState): ReportViewModel.PreparedPhotos {
    val failed = mutableSetOf<String>()
    val files = st.includedPhotos.mapNotNull { f ->
        val p = st.privacy[f.absolutePath]
        // runCatching turns a failed blur into null, so sendDecision sees no copy instead of the
        // send failing.
        val copy = if (p?.willBlur == true) runCatching { app.photoStore.makeRedactedCopy(f, p) }.getOrNull() else null
        when (Privacy.sendDecision(p, copy != null)) {
            PhotoSend.ORIGINAL -> f
            PhotoSend.REDACTED -> copy
            // The photo is left out and its path recorded, so the user can retry or remove it.
            PhotoSend.BLOCKED -> null.also { failed += f.absolutePath }
        }
    }
    // The set is replaced, not merged: a photo that blurs now leaves it.
    _state.update { it.copy(redactionFailed = failed) }
    // Excluded photos are all photos minus the included ones.
    return ReportViewModel.PreparedPhotos(files, st.photoFiles - st.includedPhotos.toSet())
}

/**
 * The privacy after a scan of [paths] found [scanned] (one list per path): fresh findings,
 * keeping the overrides that match ([Privacy.carryOverrides]) and the decision made; photos not
 * scanned keep theirs.
 */
internal fun privacyAfterScan(
    old: Map<String, PhotoPrivacy>,
    paths: List<String>,
    scanned: List<List<PrivacyFinding>>,
): Map<String, PhotoPrivacy> = old + paths.mapIndexed { i, path ->
    val before = old[path] ?: PhotoPrivacy()
    // A path without a scanned list counts as no findings. The choice and redaction carry over
    // through copy.
    path to before.copy(findings = Privacy.carryOverrides(before.findings, scanned.getOrElse(i) { emptyList() }))
}
