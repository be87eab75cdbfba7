package com.a42r.scooterparking.ui.wizard

/** A button's label, in full and in short form. */
enum class AnalyseButton(val label: String, val short: String) {
    /**
     * Short form is what fits where space is tight; NEXT reads the same in both.
     */
    ANALYSE("Analyse with AI", "Analyse"),
    NEXT("Next", "Next"),
}
