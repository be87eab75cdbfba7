/*
 * Builds a scrolling About screen that shows fixed app text, the running build's version, contact
 * and site buttons, and a live tally of reports and stored photos. The report count comes from the
 * view model's history state, while the photo tally is computed once, off the main thread, by
 * walking the photo store and is null until that walk finishes. Every link button goes through
 * openUrl, which fires a view intent and discards any failure. formatBytes turns the byte total
 * into KB or MB text, and the back arrow hands navigation to the view model.
 */
package com.a42r.scooterparking.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.a42r.scooterparking.BuildConfig
import com.a42r.scooterparking.R
import com.a42r.scooterparking.domain.App
import com.a42r.scooterparking.domain.OriginalsPurge
import com.a42r.scooterparking.domain.PhotoStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * These are internal, so other files in the module can read them; they are both shown as text and
 * used to build the mailto and website links below.
 */
internal const val DEVELOPER_NAME = "Jordan Example"
internal const val DEVELOPER_EMAIL = "contact@parking-reports.example"
internal const val PROJECT_WEBSITE = "https://parking-reports.example"

/**
 * In-app About screen: what the app is, storage usage, developer contact,
 * feature list and integration credits.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AboutScreen(vm: ReportViewModel) {
    // Read during composition so the click lambdas below can start activities with it.
    val context = LocalContext.current
    // Only the list size is used; collecting as state makes the screen recompose, so the report
    // count updates whenever the history changes.
    val history by vm.history.collectAsState()
    // Slow-ish store walk; keep it off the main thread. Counts original photos
    // only (the store also holds the send copies under send/ and the blurred
    // copies under blurred/); the byte total covers all of them.
    val storage by produceState<Pair<Int, Long>?>(null) {
        // The producer has no keys, so the walk runs once each time the screen enters composition
        // and does not rerun when history changes. The photo figures can therefore lag behind a
        // report sent while the screen is open.
        value = withContext(Dispatchers.IO) {
            // walkTopDown also yields directories, which the filter drops. toList takes one
            // snapshot so the count and the byte sum below use the same files; a lazy sequence
            // would walk the tree twice.
            val files = App.get().photoStore.photosRoot.walkTopDown().filter { it.isFile }.toList()
            // The folder test looks only at the immediate parent folder, so a photo nested deeper
            // under send/ still counts as an original. An empty store gives (0, 0), shown as "0.0
            // KB".
            val copies = setOf(OriginalsPurge.SEND_DIR, PhotoStore.BLURRED_DIR)
            // A file at the store root has a parent outside the copy folders, so it counts; a null
            // parent also counts, because null is not in the set. Example: root/a.jpg, send/a.jpg
            // and blurred/a.jpg give a count of 1, with bytes summed over all three.
            files.count { it.parentFile?.name !in copies } to files.sumOf { it.length() }
        }
    }

    // The scaffold padding is applied first in the column's modifier chain, so the scrolling
    // content starts below the top bar.
    Scaffold(topBar = {
        TopAppBar(
            title = { Text("About") },
            navigationIcon = {
                IconButton(onClick = { vm.goBack() }) {
                    // The back control is a text arrow, and its click only calls vm.goBack(),
                    // which handles the navigation.
                    Text("←", style = MaterialTheme.typography.titleLarge)
                }
            },
        )
    }) { pad ->
        Column(
            Modifier
                .padding(pad)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painter = painterResource(R.drawable.app_logo),
                contentDescription = "Scooter Parking Crimes icon",
                modifier = Modifier.size(120.dp),
            )
            Text("Scooter Parking Crimes", style = MaterialTheme.typography.headlineSmall)
            Text(
                "Report badly parked and dumped rideshare scooters and e-bikes to " +
                    "their operators in under a minute.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            // Both values are read from the generated build config, so they describe the build
            // that is actually running.
            Text(
                "Version ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})\n" +
                    "Built ${BuildConfig.BUILD_LABEL}",
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
            )

            SectionCard("Developer") {
                Text(DEVELOPER_NAME, style = MaterialTheme.typography.bodyLarge)
                // The mailto: scheme asks an email app to open with the address filled in; if no
                // app handles it, openUrl silently does nothing.
                OutlinedButton(onClick = { openUrl(context, "mailto:$DEVELOPER_EMAIL") }) {
                    Text("Email $DEVELOPER_EMAIL")
                }
                OutlinedButton(onClick = { openUrl(context, PROJECT_WEBSITE) }) {
                    Text("parking-reports.example project site")
                }
                // The privacy page address is the site constant with /privacy appended.
                TextButton(onClick = { openUrl(context, "$PROJECT_WEBSITE/privacy") }) {
                    Text("Privacy policy")
                }
                // This is fixed copy; it does not read the user's current sign-in or AI settings.
                Text(
                    "Privacy: reports, photos and drafts stay on this phone until you " +
                        "send them, from your own email, to the operator. Only if you're " +
                        "signed in with “Record my reports on the website” on is a record " +
                        "of each sent report (with the photos as sent) uploaded to " +
                        "parking-reports.example for your history, the map and the stats; the website " +
                        "never emails the operator about it. Unblurred originals " +
                        "are deleted 48 hours after a report is sent; only the copies that " +
                        "were sent are kept. Unless you turn it off in AI settings, the app " +
                        "sends anonymous AI-availability stats (error type, model, timings; " +
                        "no photos, location or personal details) to parking-reports.example.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            SectionCard("On this phone") {
                // This is the size of the collected history list, so it updates live, unlike the
                // photo line below.
                Text("Reports: ${history.size}", style = MaterialTheme.typography.bodyMedium)
                // Null means the IO walk has not finished yet; once it has, the pair is
                // destructured into the count of originals and the total bytes of every stored
                // file.
                Text(
                    storage?.let { (photos, bytes) -> "Photos: $photos · ${formatBytes(bytes)}" }
                        ?: "Photos: counting…",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    "Storage: local database and app-private photos",
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // Fixed feature text; nothing here is toggled by the app's state.
            SectionCard("Features") {
                Text(
                    "• Native report builder with guided steps + a pre-share review\n" +
                        "• Smart operator detection with one-tap confirmation\n" +
                        "• Pre-detects your spot from cell towers & Wi-Fi when GPS is off\n" +
                        "• Hidden tag codes for reliable associated-tag matching\n" +
                        "• Retro-tagging a batch of plates against a spotted code\n" +
                        "• In-app maps for finding nearby vehicles\n" +
                        "• Optional account: sync your reports to parking-reports.example with " +
                        "“Record my reports to maker.example” (stay signed out for a device-only experience)\n" +
                        "• Optional AI assist (private, easy to set up; runs on-device by " +
                        "default): Ollama • pick a cloud model from a list • any " +
                        "OpenAI-compatible or Anthropic endpoint • built-in AI on Google " +
                        "Pixel (Gemini Nano, on-device)\n" +
                        "• Pre-download the on-device AI models in Settings — over " +
                        "Wi-Fi, with progress — so they're ready offline before you report\n" +
                        "• Optional photo blurring: on-device face blurring, optional " +
                        "place/text redaction for operators that don't offer private reports " +
                        "(no network, ever), preview toggle -- the blurred shot is what gets " +
                        "emailed, the original is kept on your phone then deleted 48h after " +
                        "sending on a normal build (kept for debugging builds)\n" +
                        "• On-device microscope magnifier (no AI, no network) with a " +
                        "lens-safety acknowledgement shown before first use of each mode — " +
                        "photo mode adds a blur preview that matches what the operator " +
                        "will receive\n" +
                        "• Recent activity (yours, on this phone) with a resilient " +
                        "draft tray — review, blur on demand, send; drafts survive an " +
                        "app restart or phone reboot and live-update as you edit\n" +
                        "• SQLite history plus full backup/restore (your phone + your " +
                        "maker.example activity) in Settings\n" +
                        "• Community map: era tiles for yearly frames; stats and map " +
                        "update from parking-reports.example on open, refresh every 60s on the " +
                        "Community screen, refresh on newly sent reports",
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // Fixed attribution and disclaimer text.
            SectionCard("Integrations") {
                Text(
                    "Built on the Bolt Data Exchange API under the Bolt Data " +
                        "Exchange Agreement.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    "Not affiliated with, endorsed by, or sponsored by any " +
                        "scooter/micromobility operator. Operator names are used " +
                        "only to identify the recipient of a user-composed report.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            // This adds room after the last card on top of the 12 dp spacing, so the end of the
            // content is not flush with the screen edge.
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * Used by every link button on the screen.
 */
private fun openUrl(context: Context, url: String) {
    // Any exception, such as no app able to handle the scheme, is swallowed, so the tap simply has
    // no effect and the user sees no message.
    runCatching {
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not an Activity.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

/**
 * Anything under 1 MiB is shown in KB, and anything larger in MB, both with one decimal: 0 gives
 * "0.0 KB", 1536 gives "1.5 KB", and 5,242,880 gives "5.0 MB". There is no GB step, so 3 GiB shows
 * as "3072.0 MB". String.format uses the default locale, so the decimal separator may be a comma.
 */
private fun formatBytes(b: Long): String = when {
    b < 1024 * 1024 -> "%.1f KB".format(b / 1024.0)
    else -> "%.1f MB".format(b / (1024.0 * 1024.0))
}
