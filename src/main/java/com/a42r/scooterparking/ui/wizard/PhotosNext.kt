package com.a42r.scooterparking.ui.wizard

/** Where the primary button leads: analyse, re-analyse, skip analysis, or on to the summary. */
enum class PhotosNext { START_ANALYSIS, REANALYSE, TO_SUMMARY, SKIP_ANALYSIS }
