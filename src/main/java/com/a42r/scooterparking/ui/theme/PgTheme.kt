package com.a42r.scooterparking.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Green = Color(0xFF2E7D32)
private val LightGreen = Color(0xFF81C784)

/** The app's Material theme: green on light, or on dark when the phone is in dark mode. */
@Composable
fun PgTheme(content: @Composable () -> Unit) {
    // Only the primary color is set; every other color keeps the Material default for light or
    // dark.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) darkColorScheme(primary = LightGreen)
        else lightColorScheme(primary = Green),
        content = content,
    )
}
