/*
 * Shared no-argument callback that does nothing when invoked.
 */
package com.a42r.scooterparking.ui

internal object NoOpAction : () -> Unit {
    override operator fun invoke() {
    }
}
