package com.a42r.scooterparking.ui.wizard

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.role

/** Announced as a button. */
internal val BigChoiceSemantics: SemanticsPropertyReceiver.() -> Unit = { role = Role.Button }
