package com.a42r.scooterparking.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.a42r.scooterparking.data.Brand
import com.a42r.scooterparking.data.BrandRegistry

/**
 * The operator field: shows [selected] and opens the list of [options], each picked through
 * [onSelect], with "Other operator…" last ([onOther]) for one that isn't listed. [trailing] is the
 * line under the field.
 */
@Composable
fun BrandDropDown(
    selected: String,
    options: List<Brand>,
    label: String,
    trailing: (@Composable () -> Unit)?,
    onOther: () -> Unit,
    onSelect: (Brand) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedTextField(
            value = selected,
            onValueChange = {},
            readOnly = true,
            label = { Text(label) },
            placeholder = { Text("Choose the operator") },
            // An operator that isn't listed still gets its mark, in a colour of its own.
            leadingIcon = if (selected.isBlank()) null else {
                { OperatorLogo(BrandRegistry.match(selected) ?: BrandRegistry.operator(selected, ""), 28.dp) }
            },
            trailingIcon = { Icon(Icons.Filled.ArrowDropDown, contentDescription = null) },
            supportingText = trailing,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // The field is read-only: a tap anywhere on it opens the list.
        Box(Modifier.matchParentSize().clickable(onClickLabel = "Choose the operator") { open = true })
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            for (brand in options) {
                DropdownMenuItem(
                    text = { Text(brand.name) },
                    leadingIcon = { OperatorLogo(brand, 24.dp) },
                    onClick = {
                        open = false
                        onSelect(brand)
                    },
                )
            }
            DropdownMenuItem(
                text = { Text("Other operator…") },
                onClick = {
                    open = false
                    onOther()
                },
            )
        }
    }
}
