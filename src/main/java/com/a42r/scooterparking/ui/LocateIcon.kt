/*
 * Draws the locate button's icon from the shared locating flag: a small spinner while a GPS fix is
 * pending, and the location glyph otherwise.
 */
package com.a42r.scooterparking.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class LocateIcon(private val locating: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The flag is read inside invoke, so Compose redraws the icon when it flips.
        if (locating.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
            )
        } else {
            Icon(Icons.Filled.MyLocation, contentDescription = "Use my GPS location")
        }
    }

}
