package com.a42r.scooterparking.ui.onboarding

/** The signals of an existing install that ui.ExistingSignalsProvider hands on; it has no members. */
class ExistingInstallSignals
