package com.a42r.scooterparking.ui.wizard

/** The guided report wizard's steps, in forward order.
 *
 *  ANALYSE is the optional AI check: [WizardFlow.steps] drops it when AI analysis is not in
 *  play. */
enum class WizardStep(val title: String) {
    PHOTOS("Add photos"),
    /**
     * The only step that can be left out, so indexes and positions taken from steps() differ from
     * ordinal.
     */
    ANALYSE("AI check"),
    LOCATION("Location"),
    OPERATOR("Operator & device ID"),
    PROBLEMS("Problems & details"),
    /**
     * REVIEW has to stay last: draftEntryStep and checkDetailsStart compare steps by enum order.
     */
    REVIEW("Review & send"),
}
