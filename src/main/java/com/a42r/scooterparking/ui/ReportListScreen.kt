package com.a42r.scooterparking.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.a42r.scooterparking.data.Report
import com.a42r.scooterparking.data.ReportFilter
import com.a42r.scooterparking.data.StatusGroup
import com.a42r.scooterparking.domain.ReportAction
import com.a42r.scooterparking.domain.ReportActions
import java.io.File
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

/**
 * The history: every saved report, newest first, filtered by status group. A row opens its
 * report; its menu saves or shares the photos and deletes the report (after asking); a report
 * waiting for its website confirmation can have the email sent again. The top bar leads to the
 * map of reports, the AI settings and About.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReportListScreen(vm: ReportViewModel) {
    val reports by vm.history.collectAsState()
    var filter by remember { mutableStateOf(ReportFilter()) }
    val shown = remember(reports, filter) { reports.filter(filter::matches) }
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val savePhotos = rememberPhotoSaver { msg -> scope.launch { snackbar.showSnackbar(msg) } }
    // The resend dialog, shared by every row.
    val followUp = remember { mutableStateOf<FollowUpUi?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("My reports") },
                navigationIcon = {
                    IconButton(onClick = { vm.goBack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    IconButton(onClick = { vm.openMap() }) { Icon(Icons.Filled.Map, contentDescription = "Map of reports") }
                    IconButton(onClick = { vm.goAiSettings() }) { Icon(Icons.Filled.Settings, contentDescription = "AI settings") }
                    IconButton(onClick = { vm.openAbout() }) { Icon(Icons.Filled.Info, contentDescription = "About") }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                StatusGroup.entries.forEach { g ->
                    FilterChip(
                        selected = g in filter.statuses,
                        onClick = {
                            filter = filter.copy(statuses = if (g in filter.statuses) filter.statuses - g else filter.statuses + g)
                        },
                        label = { Text(g.label) },
                    )
                }
            }
            if (filter.activeCount > 0) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Showing ${filter.statuses.joinToString(", ", transform = FilterSummaryLabel)}: " +
                            "${shown.size} of ${reports.size}",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.weight(1f),
                    )
                    TextButton(onClick = { filter = ReportFilter() }) { Text("Clear filters") }
                }
            }
            if (shown.isEmpty()) {
                Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                    Text(if (reports.isEmpty()) "No reports yet." else "No reports match these filters.")
                }
            } else {
                LazyColumn(Modifier.fillMaxSize()) {
                    items(shown, key = { it.id }) { r ->
                        ReportRow(vm, r, savePhotos, followUp)
                        HorizontalDivider()
                    }
                }
            }
        }
    }

    followUp.value?.let { ui -> FollowUpDialog(ui) { followUp.value = null } }
}

/** One report of the history, with its actions menu and delete confirmation. */
@Composable
private fun ReportRow(
    vm: ReportViewModel,
    report: Report,
    savePhotos: (Report, File?) -> Unit,
    followUp: MutableState<FollowUpUi?>,
) {
    val context = LocalContext.current
    val menu = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    val df = remember { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT) }
    val actions = remember(report) {
        ReportActions.available(report.status, ReportActions.websiteRef(report), vm.photoFiles(report).isNotEmpty())
    }
    ListItem(
        modifier = Modifier.clickable { vm.open(report) },
        headlineContent = {
            Text(listOfNotNull(BrandOrRef(report), report.deviceId?.let { "#$it" }).joinToString(" "))
        },
        supportingContent = {
            Column {
                Text("${statusLabel(report.status)} · ${df.format(Date(report.createdAt))}")
                listOfNotNull(report.addressRoad, report.addressCity).joinToString(", ").takeIf { it.isNotBlank() }?.let {
                    Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                if (ReportAction.RESEND_CONFIRMATION in actions) {
                    TextButton(onClick = remember(report) { ResendReportAction(vm, report, followUp) }) {
                        Text("Resend confirmation email")
                    }
                }
            }
        },
        trailingContent = {
            Box {
                IconButton(onClick = { setReportRowMenu(menu, true) }) {
                    Icon(Icons.Filled.MoreVert, contentDescription = "Actions for ${BrandAndRef(report)}")
                }
                DropdownMenu(expanded = menu.value, onDismissRequest = { setReportRowMenu(menu, false) }) {
                    if (ReportAction.SAVE_PHOTOS in actions) {
                        DropdownMenuItem(text = { Text("Save photos") }, onClick = SavePhotosMenuAction(savePhotos, report, menu))
                    }
                    if (ReportAction.SHARE_PHOTOS in actions) {
                        DropdownMenuItem(text = { Text("Share photos") }, onClick = SharePhotosMenuAction(context, report, menu))
                    }
                    DropdownMenuItem(text = { Text("Delete") }, onClick = {
                        setReportRowMenu(menu, false)
                        setReportRowConfirmDelete(confirmDelete, true)
                    })
                }
            }
        },
    )
    if (confirmDelete.value) {
        val close = CloseConfirmDialogAction(confirmDelete)
        AlertDialog(
            onDismissRequest = close,
            title = { Text("Delete this report?") },
            text = { Text("${BrandAndRef(report)} and its photos will be removed from this phone.") },
            confirmButton = { TextButton(onClick = DeleteReportConfirmAction(vm, report, confirmDelete)) { Text("Delete") } },
            dismissButton = { TextButton(onClick = close) { Text("Cancel") } },
        )
    }
}

/** Opens or closes a row's actions menu. */
internal fun setReportRowMenu(menu: MutableState<Boolean>, open: Boolean) {
    menu.value = open
}

/** Shows or hides a row's delete confirmation. */
internal fun setReportRowConfirmDelete(confirmDelete: MutableState<Boolean>, show: Boolean) {
    confirmDelete.value = show
}

/**
 * Asks the website to send [report]'s confirmation email again: [followUp] shows the progress,
 * then the outcome, whose retry (after a throttle) runs this again.
 */
internal fun reportRowResend(vm: ReportViewModel, report: Report, followUp: MutableState<FollowUpUi?>) {
    val title = "Confirmation email for ${BrandLabel(report)}"
    followUp.value = FollowUpUi.Busy(title)
    vm.resendConfirmation(report) { outcome ->
        followUp.value = FollowUpUi.Result(title, outcome) { reportRowResend(vm, report, followUp) }
    }
}
