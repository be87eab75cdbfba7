package com.a42r.scooterparking.ui

/** What the AI may name in a photo by id, with the label the summary shows for it. */
object PhotoAnnotations {
    /**
     * id is what the AI names; label is what the summary shows.
     */
    class Feature(val id: String, val label: String)

    /** The main colours of the vehicle; an id not listed is shown as it came. */
    val features: List<Feature> = listOf(
        Feature("black", "Black"),
        Feature("white", "White"),
        Feature("grey", "Grey"),
        Feature("red", "Red"),
        Feature("orange", "Orange"),
        Feature("yellow", "Yellow"),
        Feature("green", "Green"),
        Feature("blue", "Blue"),
        Feature("purple", "Purple"),
        Feature("pink", "Pink"),
    )
}
