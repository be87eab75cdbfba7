package com.a42r.scooterparking.ui

import com.a42r.scooterparking.data.Report

/** Brand of a report, or its ref when it has none. */
internal val BrandOrRef: (Report) -> CharSequence =
    { it.brand ?: it.ref }
