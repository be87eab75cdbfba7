/*
 * Shows the operators from vm.operatorList() as a read-only list, each with its logo, name and
 * support e-mail. A note on adding an unlisted operator follows the list. Both the system back
 * gesture and the toolbar arrow call vm.goBack().
 */
package com.a42r.scooterparking.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The operators a report can go to, each with the address its reports are sent to. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OperatorsScreen(vm: ReportViewModel) {
    // Intercepts system back so it goes through the view model, the same path as the toolbar
    // arrow.
    BackHandler { vm.goBack() }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Operators") },
                navigationIcon = {
                    IconButton(onClick = { vm.goBack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                },
            )
        },
    ) { pad ->
        LazyColumn(Modifier.padding(pad)) {
            // Rows are keyed by operator name, so names must be unique in the list. LazyColumn
            // rejects duplicate keys.
            items(vm.operatorList(), key = { it.name }) { brand ->
                ListItem(
                    leadingContent = { OperatorLogo(brand, 40.dp) },
                    headlineContent = { Text(brand.name) },
                    supportingContent = { Text(brand.supportEmail) },
                )
                // A divider follows every operator, including the last one, before the note.
                HorizontalDivider()
            }
            // A single trailing item that comes after all operators.
            item {
                Text(
                    "Another operator can be typed in the report: choose “Other operator…” and add its e-mail.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(16.dp),
                )
            }
        }
    }
}
