package com.a42r.scooterparking.ui

import com.a42r.scooterparking.data.ViolationType
import com.a42r.scooterparking.domain.EmailComposer

/** The problem as the report names it. */
fun violationLabel(v: ViolationType): String = EmailComposer.typeLabel(v)
