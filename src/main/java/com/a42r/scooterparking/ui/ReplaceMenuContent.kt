package com.a42r.scooterparking.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.io.File

// Items of the "Replace photo" dropdown menu. Selecting either option closes the
// menu and calls [onReplace] with the current photo and a flag telling which option was chosen.
internal class ReplaceMenuContent(private val onReplace: (File, Boolean) -> Unit, private val current: File, private val menu: MutableState<Boolean>) {
    @Composable
    operator fun ColumnScope.invoke() {
        // The menu is closed before onReplace runs, so it is already closed whatever the callback
        // does. True means the photo alone is replaced.
        DropdownMenuItem(text = { Text("Photo only") }, onClick = {
            setMenuOpen(menu, false)
            onReplace(current, true)
        })
        // False means the marked vehicle number is replaced along with the photo.
        DropdownMenuItem(text = { Text("Photo and marked vehicle number") }, onClick = {
            setMenuOpen(menu, false)
            onReplace(current, false)
        })
    }
}
