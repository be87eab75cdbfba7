package com.a42r.scooterparking.ui

import androidx.compose.runtime.Composable

/** Settings row model with a composable icon. */
data class SettingsItem(
    val title: String,
    val subtitle: String,
    val icon: @Composable () -> Unit,
    val onClick: () -> Unit,
)
