package com.a42r.scooterparking.ui.wizard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.a42r.scooterparking.domain.LocationProgress
import com.a42r.scooterparking.ui.LocationMap
import com.a42r.scooterparking.ui.LocationPickerDialog
import com.a42r.scooterparking.ui.ReportViewModel

@Composable
fun LocationStep(vm: ReportViewModel, state: ReportViewModel.UiState) {
    var showPicker by remember { mutableStateOf(false) }
    // Captured once per recomposition so the null check below smart-casts fix to non-null inside
    // the map branch.
    val fix = state.fix

    // Start watching the location on entry unless a fix is already known.
    LaunchedEffect(Unit) {
        // Reads the fix from the first composition only; LaunchedEffect(Unit) never reruns, so a
        // fix lost later does not restart watching here.
        if (state.fix == null) vm.startLocationWatch()
    }

    // Progress view from the location status, whether a fix exists and
    // whether the place already has a name.
    val view = LocationProgress.of(
        state.locationStatus, fix != null, state.place.line().isNotBlank()
    )
    StepColumn {
        // While the spinner shows, the message goes into the waiting view, so it is not repeated
        // in the status text further down.
        if (view.spinner) {
            // Still locating: show the waiting indicator instead of the label.
            LocationWaiting(view.message ?: "")
        } else {
            // Polite live region so screen readers announce label changes.
            Text(
                text = fix?.let { "${state.place.line().ifBlank { "%.5f, %.5f".format(it.lat, it.lng) }}" +
                        (it.accuracyM?.let { "  (±${it.toInt()} m)" } ?: "") } ?: "Location missing",
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // Status message below the label once locating has finished.
        if (!view.spinner) {
            // A null message shows no status line at all.
            view.message?.let {
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium)
            }
        }
        // Where did this spot come from? — only when a photo gave it away.
        state.photoMetaNote?.let {
            // Shown with or without a fix, so the photo note stays visible while locating.
            Text("📷 $it", color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
        }

        if (fix != null) {
            // Warn when the fix is coarser than 50 m.
            val acc = fix.accuracyM
            // Unknown accuracy (null) gives no warning; exactly 50 m also gives none.
            if (acc != null && acc > WizardFlow.Confidence.LOCATION_ACCURACY_M) {
                // For example, an accuracy of 73.9 m shows as "about 73 m", because toInt
                // truncates.
                Text(
                    "GPS is only accurate to about ${acc.toInt()} m here — drag the map so the pin is on the scooter.",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Map centred on the fix: moving it adjusts the location, the
            // centre action requests a fresh fix.
            LocationMap(
                fix.lat, fix.lng,
                Modifier.fillMaxWidth(), 260.dp,
                { vm.refreshFix(true) },
                { lat, lng -> vm.adjustLocation(lat, lng) },
            )
        } else {
            // No fix yet: tapping the placeholder opens the picker.
            Box(
                modifier = Modifier.fillMaxWidth().height(160.dp).clickable { showPicker = true },
                contentAlignment = Alignment.Center,
            ) {
                // The placeholder stays clickable while locating, so the picker can be opened
                // before any fix arrives.
                if (view.spinner) CircularProgressIndicator()
                else Text("Tap to pick the place on the map",
                    style = MaterialTheme.typography.bodyMedium)
            }
        }

        // Both buttons take weight 1f, so they split the row evenly; heightIn keeps each at least
        // 48 dp tall even when the label is short.
        Row(Modifier,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top) {
            // Opens the place picker.
            OutlinedButton(onClick = { showPicker = true }, modifier = Modifier.weight(1f).heightIn(min = 48.dp)) {
                // The icon is decorative because the text beside it already names the action.
                Icon(Icons.Filled.Search, contentDescription = null)
                Spacer(Modifier.width(6.dp))
                // The smaller text style helps the longer label fit beside the other button at
                // half the row width.
                Text("Search for a place",
                    style = MaterialTheme.typography.bodySmall)
            }
            // Requests a fresh GPS fix.
            OutlinedButton(onClick = { vm.refreshFix(true) },
                modifier = Modifier.weight(1f).heightIn(min = 48.dp)) {
                Icon(Icons.Filled.GpsFixed, contentDescription = null)
                Spacer(Modifier.width(6.dp)); Text("Refresh GPS")
            }
        }
    }
    // The dialog lies outside StepColumn, so it overlays the whole step instead of adding to the
    // column layout.
    if (showPicker) {
        // Picker seeded at the current fix.
        LocationPickerDialog(
            vm,
            state.fix,
            { showPicker = false },
            { lat, lng, place ->
                showPicker = false
                // A named place is applied as is; a bare coordinate only
                // adjusts the location.
                if (place != null && place.line().isNotBlank()) vm.setLocationFromSearch(lat, lng, place)
                else vm.adjustLocation(lat, lng)
            },
        )
    }
}
