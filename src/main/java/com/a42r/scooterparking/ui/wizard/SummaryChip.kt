package com.a42r.scooterparking.ui.wizard

/**
 * One summary chip: a fact card with a state, the best reading, a
 * named confidence, and the wizard step it belongs to.
 */
data class SummaryChip(
    val key: ChipKey,
    val title: String,
    val state: ChipState,
    val value: String,
    val pct: Int?,            // named confidence, 0–100; null if user-chosen or blank
    val note: String,         // short trailing explanation; may be empty
    val step: WizardStep,     // the wizard step this chip belongs to
    val photo: Int? = null,   // photo behind the fact
    val find: Boolean = false, // the value is missing and can be looked for on a photo
    val fix: Boolean = false,  // a value was read and can be corrected
    // The device ID is still being checked.
    val checking: Boolean = false,
) {
    /** The spoken form: "Title: value, NN% confident — note, state". */
    val spoken: String
        get() {
            // The percentage part is left out entirely when no confidence is named, so user-chosen
            // facts read without a number.
            val conf = pct?.let { ", $it% confident" }.orEmpty()
            val tail = if (note.isNotBlank()) " — $note" else ""
            // A blank value is spoken as "none" so the reading never skips straight to the note or
            // state.
            return "$title: ${value.ifBlank { "none" }}$conf$tail, ${state.spoken}"
        }
}
