package com.a42r.scooterparking.domain

/** Default gate for the ID pass: always allowed. */
internal object AlwaysAllowed : () -> Boolean {
    /**
     * Ignores all state, so the pass is never gated off unless another gate is supplied.
     */
    override fun invoke(): Boolean = true
}
