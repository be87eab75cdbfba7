package com.a42r.scooterparking.ui.wizard

/** A blocker anchored to the wizard step that fixes it.
 *
 *  [switchOffDevice] is the index of the device whose switch-off would also resolve it. */
data class WizardIssue(
    val step: WizardStep,
    val message: String,
    val switchOffDevice: Int? = null,
)
