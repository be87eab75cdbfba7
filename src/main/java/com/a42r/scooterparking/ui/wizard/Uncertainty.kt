package com.a42r.scooterparking.ui.wizard

/**
 * A wizard step whose value is still uncertain, with the kind of uncertainty
 * and a message describing it.
 */
data class Uncertainty(val kind: UncertainKind, val step: WizardStep, val message: String)
