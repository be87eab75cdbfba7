package com.a42r.scooterparking.domain

/**
 * Pure model of the "disable AI on an account error" gate.
 *
 * A failure that means *this key is unusable* (no credits / bad key) sets a [KeyDisabled] gate, and
 * while the gate is set every AI call is blocked. Other failures never touch it. The gate is
 * idempotent and clears only via a key re-check, a model change (credits only) or a new API key.
 */
object AiKeyGate {

    /** Minimum USD balance that clears a [KeyProblem.CREDITS] gate on a successful check. */
    const val MIN_CREDITS_USD = 0.01

    /** The [KeyProblem] an [AiFailure] disables on, or null if it leaves AI on. */
    fun problemFor(f: AiFailure?): KeyProblem? = when (f?.kind) {
        // Out of credits maps to its own gate, which a model change or a balance of at least
        // MIN_CREDITS_USD can lift.
        AiFailureKind.CREDITS -> KeyProblem.CREDITS
        // A rejected key maps to an auth gate, which survives model changes and clears only on a
        // valid re-check or a new key.
        AiFailureKind.AUTH -> KeyProblem.AUTH
        else -> null
    }

    /** The gate after an AI call: a success without failure clears it; a [KeyProblem] failure sets it
     *  (an existing gate for the same problem is kept with its timestamp); any other failure leaves it. */
    fun afterCall(current: KeyDisabled?, f: AiFailure?, nowMs: Long, succeeded: Boolean = false): KeyDisabled? {
        // A success clears any gate only when it carries no failure; a success with a failure
        // falls through and is judged by that failure.
        if (succeeded && f == null) return null
        // Timeouts, network errors and every other non-key failure return the current gate
        // unchanged, whether set or not.
        val problem = problemFor(f) ?: return current          // no key problem → keep as is
        // Returning the same instance keeps the first diagnosis time, so repeated failures never
        // move the timestamp forward.
        if (current?.problem == problem) return current        // already set → idempotent
        // A different problem replaces the old gate, so a credits gate followed by an auth failure
        // becomes an auth gate.
        return KeyDisabled(problem, nowMs)                     // newly diagnosed → set once
    }

    /** The gate after a deliberate key re-check. Invalid sets an auth gate; any valid key clears an
     *  auth gate. A credits gate clears only when the balance reaches [MIN_CREDITS_USD]; low (or
     *  absent) credits keeps it. Unknown never changes it. */
    fun afterCheck(current: KeyDisabled?, check: KeyCheck, nowMs: Long): KeyDisabled? = when (check) {
        is KeyCheck.Invalid -> if (current?.problem == KeyProblem.AUTH) current
                               else KeyDisabled(KeyProblem.AUTH, nowMs)
        // An inconclusive check neither sets nor clears a gate, so a flaky check cannot re-enable
        // AI by accident.
        KeyCheck.Unknown -> current                            // can't conclude
        is KeyCheck.Valid -> when (current?.problem) {
            // With no gate set, a valid key still yields null, so this branch also keeps an
            // ungated state ungated.
            null, KeyProblem.AUTH -> null                      // valid key clears an auth gate
            // A missing balance counts as 0.0, so a credits gate stays unless the balance is known
            // to reach 0.01.
            KeyProblem.CREDITS -> if ((check.balanceUsd ?: 0.0) >= MIN_CREDITS_USD) null
                                  else current                 // still/unknown low credits → keep
        }
    }

    /** The gate after a model change: an AUTH gate survives, a CREDITS gate lifts. */
    fun afterModelChange(current: KeyDisabled?): KeyDisabled? =
        if (current?.problem == KeyProblem.AUTH) current else null   // credits lifts; auth stays

    /** Whether an AI call may proceed — every call blocks while any gate (credits OR auth) is set. */
    fun aiAllowed(current: KeyDisabled?): Boolean = current == null

    /** Whether the scheduled AI worker should run — same gate. */
    fun workerShouldRun(current: KeyDisabled?): Boolean = current == null

    /** A new key is a fresh start: clear the gate. */
    fun afterNewKey(): KeyDisabled? = null

    /** Whether a failure should capture the photo+prompt for a local-LLM draft: when the model didn't
     *  finish ([AiFailure.unavailable]), or when a gate is set and the failure is a [KeyProblem]. */
    fun draftEligible(f: AiFailure, current: KeyDisabled?): Boolean =
        f.unavailable || current != null && problemFor(f) != null

    /** Synthesize the [AiFailure] a stored gate represents. */
    fun asFailure(d: KeyDisabled, model: String): AiFailure =
        AiFailure(if (d.problem == KeyProblem.CREDITS) AiFailureKind.CREDITS else AiFailureKind.AUTH,
            model = model, message = "key disabled")
}
