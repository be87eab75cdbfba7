/*
 * Outcome of a key check: valid with an optional USD balance, invalid, or unknown.
 */
package com.a42r.scooterparking.domain

sealed class KeyCheck {
    data class Valid(val balanceUsd: Double?) : KeyCheck()
    data object Invalid : KeyCheck()
    data object Unknown : KeyCheck()
}
