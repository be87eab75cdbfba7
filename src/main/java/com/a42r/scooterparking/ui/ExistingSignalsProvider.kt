/*
 * Returns the ExistingInstallSignals given at construction on every call, as a no-argument
 * function.
 */
package com.a42r.scooterparking.ui

import com.a42r.scooterparking.ui.onboarding.ExistingInstallSignals

private class ExistingSignalsProvider(private val signals: ExistingInstallSignals) : () -> ExistingInstallSignals {
    override fun invoke(): ExistingInstallSignals = signals
}
