/*
 * Renders the body of the sync card as a composable function object that reads and writes state
 * holders supplied by the caller. Being signed in means the email state is non-null. It enables
 * the recording switch, shows the On/Off line and hides the inline sign-in row. Toggling the
 * switch calls CloudSync.setRecording and mirrors the value into the enabled state. The sign-in
 * row clears the message and sets the signing-in flag. The earlier-reports button resets
 * prefs.optInAt, starts a sync and zeroes the count, so the button disappears on the next
 * recomposition.
 */
package com.a42r.scooterparking.cloud

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

/**
 * The ColumnScope body of the sync [SectionCard]: the record-on-website row, the
 * sign-in-to-enable row, the earlier-reports button, and the sync status text.
 * The card chrome lives in the caller.
 */
internal class SyncSectionContent(
    private val activity: CloudSyncActivity,
    private val emailState: MutableState<String?>,
    private val enabledState: MutableState<Boolean>,
    private val messageState: MutableState<String?>,
    private val signingInState: MutableState<Boolean>,
    private val busyState: MutableState<Boolean>,
    private val earlierState: MutableIntState,
    private val prefs: CloudPrefs,
    private val syncStatusState: State<String?>,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(sectionCard: ColumnScope) {
        // The switch can only be toggled while signed in.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight(1f) lets the label column take all remaining width, which pushes the
            // Switch to the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Record my reports on the website",
                    style = MaterialTheme.typography.bodyLarge,
                )
                Text("History, map & stats", style = MaterialTheme.typography.labelSmall)
                // The On/Off line appears only when signed in, because while signed out the switch
                // is disabled and the sign-in row is shown instead.
                if (email(emailState) != null) {
                    Text(
                        if (enabled(enabledState)) "On" else "Off — nothing is uploaded",
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // The shown checked value comes from SignInGate, using both the stored preference and
            // the sign-in status. The remember(activity) keeps one callback instance across
            // recompositions until the activity changes.
            Switch(
                checked = SignInGate.effectiveRecordOnWebsite(enabled(enabledState), signedIn = email(emailState) != null),
                onCheckedChange = remember(activity) {
                    { on -> CloudSync.setRecording(activity, on); setEnabled(enabledState, on) }
                },
                enabled = email(emailState) != null,
                modifier = Modifier.semantics {
                    // This repeats the visible label so accessibility services announce what the
                    // switch controls.
                    contentDescription = "Record my reports on the website"
                },
            )
        }
        if (email(emailState) == null) {
            // Signed out: offer the inline sign-in.
            SignInToEnableRow(
                onSignIn = { setMessage(messageState, null); setSigningIn(signingInState, true) },
                enabled = !busy(busyState),
                reason = "recording your reports on the website",
            )
        }
        // The button needs recording on and a positive count. Its click clears optInAt before
        // calling syncNow, and then setting the count to 0 hides the button.
        if (enabled(enabledState) && earlier(earlierState) > 0) {
            // Offer to also sync the reports that predate the opt-in.
            OutlinedButton(onClick = {
                prefs.optInAt = 0
                CloudSync.syncNow(activity)
                setEarlier(earlierState, 0)
            }) {
                // The label is singular only for exactly 1, so a count of 1 reads "1 earlier
                // report" and a count of 3 reads "3 earlier reports".
                Text("Also record ${earlier(earlierState)} earlier report${if (earlier(earlierState) == 1) "" else "s"}")
            }
        }
        // A null status draws no text at all.
        syncStatus(syncStatusState)?.let { Text(it, style = MaterialTheme.typography.labelSmall) }
    }
}

/**
 * These helpers wrap each holder's value, and reads made during composition subscribe the
 * composable to recomposition.
 */
private fun email(state: MutableState<String?>): String? = state.value
private fun enabled(state: MutableState<Boolean>): Boolean = state.value
private fun setEnabled(state: MutableState<Boolean>, on: Boolean) { state.value = on }
private fun setMessage(state: MutableState<String?>, text: String?) { state.value = text }
private fun setSigningIn(state: MutableState<Boolean>, on: Boolean) { state.value = on }
private fun busy(state: MutableState<Boolean>): Boolean = state.value
private fun earlier(state: MutableIntState): Int = state.intValue
private fun setEarlier(state: MutableIntState, count: Int) { state.intValue = count }
private fun syncStatus(state: State<String?>): String? = state.value
