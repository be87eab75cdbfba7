package com.a42r.scooterparking.ui

import com.a42r.scooterparking.data.Report

/** Label of a report: `Brand (ref)`. */
internal val BrandAndRef: (Report) -> CharSequence =
    { "${it.brand ?: "Report"} (${it.ref})" }
