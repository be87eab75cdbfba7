package com.a42r.scooterparking.domain

/** Outcome of reading a vehicle ID from the photos. */
sealed interface IdRead {
    /**
     * An accepted read with its validated ID and confidence.
     */
    data class Read(
        val result: IdReader.Validated,
    ) : IdRead

    /**
     * The reader ran but found no acceptable ID.
     */
    data object NotRead : IdRead

    /** The reader could not run. */
    data object Unavailable : IdRead

    /** The read failed; carries the [AiFailure]. */
    data class Failed(
        val failure: AiFailure,
    ) : IdRead
}
