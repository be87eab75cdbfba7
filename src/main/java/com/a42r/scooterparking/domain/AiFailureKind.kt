package com.a42r.scooterparking.domain

/**
 * Failure taxonomy for AI providers. [unavailable] answers: should the chain
 * keep trying the next model? (Availability problems: yes. Key/credit/bad-reply
 * problems: no.)
 */
enum class AiFailureKind(
    /** Stable wire name. */
    val wire: String,
    /** Worth trying the next model in the chain? */
    val unavailable: Boolean
) {
    /** 429 without signs of the daily quota — a short-term limit. */
    RATE_LIMITED("rate_limited", true),

    /** 429 with an exhausted daily budget. */
    QUOTA_DAILY("quota_daily", true),

    /** 502/503, 404 "no endpoints" — nobody serves this model right now. */
    NO_PROVIDER("no_provider", true),

    /** 524/408/504, client timeouts — the provider stalled. */
    TIMEOUT("timeout", true),

    /** Transport failure: offline, DNS, connection reset. */
    NETWORK("network", true),

    /** Other 5xx, OpenRouter error inside a 200 body, choice-level error, no usable content. */
    UPSTREAM_ERROR("upstream_error", true),

    /** 402 credit exhaustion. */
    CREDITS("credits", false),

    /** 401/403 — key refused or model forbidden. */
    AUTH("auth", false),

    /** 200 OK but the body isn't readable JSON. */
    BAD_REPLY("bad_reply", false),

    /** 400/413/422, content moderation, other 4xx — another model won't help. */
    REJECTED("rejected", false);

    companion object {
        /**
         * Returns null for null or unknown names; the wire names, not the enum names, are what
         * gets stored, so renaming a wire name breaks old values.
         */
        fun fromWire(s: String?): AiFailureKind? = entries.firstOrNull { it.wire == s }
    }
}
