/*
 * Compose helpers for acting on a stored report: saving its photos to the gallery, sharing them,
 * and showing the email follow-up dialog. The photo saver is a callback; when the platform needs
 * storage permission and it is not held, the report is parked in remembered state and the
 * permission launcher's result resumes the save, otherwise saving starts at once. Saving runs on a
 * coroutine scope tied to the composition and reports back through the caller's message callback.
 * The dialog renders a FollowUpUi state and keeps a per-result countdown that gates the resend
 * button.
 */
package com.a42r.scooterparking.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.a42r.scooterparking.data.Report
import com.a42r.scooterparking.domain.PhotoExporter
import com.a42r.scooterparking.domain.ReportActions
import com.a42r.scooterparking.domain.ReportFollowUp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File

/**
 * Returns a saver that writes a stored report's photos to the gallery: asks
 * for storage permission when the platform needs it, and reports the outcome
 * through [onMessage].
 */
@Composable
fun rememberPhotoSaver(onMessage: (String) -> Unit): (Report, File?) -> Unit {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The report to save once the storage permission is granted.
    val pending = remember { mutableStateOf<Pair<Report, File?>?>(null) }
    val permission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val pair = pending.value
        // The parked pair is cleared before anything else, so a later permission result cannot
        // reuse an old report.
        pending.value = null
        // A result with nothing parked saves nothing and shows no message.
        if (pair == null) return@rememberLauncherForActivityResult
        if (granted) savePhotos(scope, onMessage, context, pair.first, pair.second)
        else onMessage("Saving photos needs storage access — allow it in Settings to save them.")
    }
    return { report, stash ->
        if (PhotoExporter.needsStoragePermission && ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Parked because launch returns before the user answers; the launcher callback picks
            // it up. Only one pair is held, so a second call before the answer replaces the first.
            pending.value = report to stash
            permission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            savePhotos(scope, onMessage, context, report, stash)
        }
    }
}

/**
 * Runs the export on the composition's scope, so the message is posted only after saveToGallery
 * finishes, and the work is cancelled if the composable leaves the composition.
 */
private fun savePhotos(
    scope: CoroutineScope,
    onMessage: (String) -> Unit,
    context: Context,
    report: Report,
    stash: File?,
) {
    scope.launch {
        val n = PhotoExporter(context).saveToGallery(report, stash)
        // The saved-photo count n is turned into the text the caller shows.
        onMessage(PhotoExporter.savedMessage(n))
    }
}

/**
 * Share a stored report's photos via the system share sheet; false when there
 * is nothing to share or the share sheet could not be started.
 */
fun sharePhotos(context: Context, r: Report): Boolean {
    // A null intent means there is nothing to share, so false is returned without starting
    // anything.
    val intent = PhotoExporter(context).shareIntent(r) ?: return false
    // Any exception from startActivity, such as no app able to handle the intent, is turned into
    // false instead of propagating.
    return runCatching { context.startActivity(intent) }.isSuccess
}

/**
 * Shows the progress / result dialog for a stored report's email follow-up:
 * indeterminate while busy, otherwise the outcome message plus OK — and, when
 * throttled, a live "Resend in" countdown that enables resend once the window
 * lapses.
 */
@Composable
fun FollowUpDialog(ui: FollowUpUi, onDismiss: () -> Unit) {
    // Any FollowUpUi state other than Busy or Result shows no dialog.
    when (ui) {
        is FollowUpUi.Busy -> AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                TextButton(onClick = onDismiss) { Text("OK") }
            },
            title = { Text(ui.title) },
            text = { LinearProgressIndicator(Modifier.fillMaxWidth()) },
        )
        is FollowUpUi.Result -> {
            val outcome = ui.outcome
            // Only a Wait outcome carries a wait; Done and Failed start at 0, so the countdown
            // loop never runs for them.
            val initialWait = (outcome as? ReportFollowUp.Outcome.Wait)?.waitSec ?: 0L
            // Countdown for the throttle: re-keyed to this result, ticked
            // down once a second until it hits zero, re-enabling the resend.
            val remaining = remember(ui) { mutableLongStateOf(initialWait) }
            // Keyed to ui, so a new result restarts the loop with fresh state; a waitSec of 90
            // ticks down about 90 times, one second apart, stopping at 0.
            LaunchedEffect(ui) {
                while (remaining.longValue > 0L) {
                    delay(1_000)
                    // Each decrement recomposes the button label and message text that read
                    // remaining.
                    remaining.longValue -= 1
                }
            }
            AlertDialog(
                onDismissRequest = onDismiss,
                confirmButton = {
                    val retry = ui.retry
                    if (outcome is ReportFollowUp.Outcome.Wait && retry != null) {
                        // Resend appears only for a Wait outcome with a retry action, and stays
                        // disabled until the countdown reaches 0.
                        TextButton(
                            onClick = retry,
                            enabled = remaining.longValue == 0L,
                        ) {
                            Text(
                                if (remaining.longValue > 0) {
                                    "Resend in ${ReportActions.countdown(remaining.longValue)}"
                                } else {
                                    "Resend now"
                                },
                            )
                        }
                    } else {
                        // Every other case gets a plain OK that just dismisses.
                        TextButton(onClick = onDismiss) { Text("OK") }
                    }
                },
                dismissButton = if (outcome is ReportFollowUp.Outcome.Wait) {
                    { TextButton(onClick = onDismiss) { Text("Cancel") } }
                } else null,
                title = { Text(ui.title) },
                text = {
                    Text(
                        when (outcome) {
                            is ReportFollowUp.Outcome.Done -> outcome.message
                            is ReportFollowUp.Outcome.Failed -> outcome.message
                            is ReportFollowUp.Outcome.Wait ->
                                if (remaining.longValue > 0) {
                                    "An email was sent recently. You can ask for another in " +
                                        "${ReportActions.countdown(remaining.longValue)}."
                                } else {
                                    "You can ask for another email now."
                                }
                        },
                    )
                },
            )
        }
        else -> Unit
    }
}
