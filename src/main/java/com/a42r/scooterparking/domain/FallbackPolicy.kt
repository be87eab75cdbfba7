package com.a42r.scooterparking.domain

/** Decides whether to retry on the fallback model. Pure and total. */
object FallbackPolicy {

    /** Minimum balance required to retry on the fallback model. */
    const val MIN_BALANCE_USD = 0.05

    /** Suggested fallback model. */
    const val DEFAULT_MODEL = "google/gemini-2.5-flash-lite"

    fun decide(
        failure: AiFailure?,
        primaryModel: String,
        s: FallbackSettings,
        balanceUsd: Double?,
    ): FallbackDecision {
        // Only availability failures get a fallback.
        if (failure == null || !failure.unavailable) {
            return FallbackDecision.None("not an availability failure")
        }
        if (!s.enabled || s.model.isBlank()) return FallbackDecision.None("fallback off")
        // Comparison ignores case, so a fallback that differs from the primary model only in case
        // is still treated as the same model.
        if (s.model.equals(primaryModel, ignoreCase = true)) return FallbackDecision.None("fallback is the same model")
        // A null balance is refused like a low one, so no retry runs without a known balance.
        if (balanceUsd == null) return FallbackDecision.None("balance unknown")   // fail closed
        if (balanceUsd < MIN_BALANCE_USD) return FallbackDecision.None("balance too low")
        // The balance is passed through so the caller can show or check it without fetching it
        // again.
        return if (s.auto) FallbackDecision.Auto(s.model, balanceUsd)
        else FallbackDecision.Offer(s.model, balanceUsd)
    }
}
