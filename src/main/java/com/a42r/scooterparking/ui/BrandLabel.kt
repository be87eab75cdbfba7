package com.a42r.scooterparking.ui

import com.a42r.scooterparking.data.Report

/** Operator name of a report, with a generic fallback. */
internal val BrandLabel: (Report) -> CharSequence = { it.brand ?: "an operator" }
