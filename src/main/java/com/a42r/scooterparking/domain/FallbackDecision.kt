package com.a42r.scooterparking.domain

/**
 * This is exhaustive over the three outcomes, so a `when` over it needs no else branch.
 */
sealed class FallbackDecision {

    /** Offer the user a retry on [model]. */
    data class Offer(val model: String, val balanceUsd: Double) : FallbackDecision()

    /** Retry on [model] now without asking. */
    data class Auto(val model: String, val balanceUsd: Double) : FallbackDecision()

    /** Do not retry; [reason] says why. */
    data class None(val reason: String) : FallbackDecision()
}
