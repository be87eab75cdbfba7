package com.a42r.scooterparking.domain

/** A rectangle on the unit square (0..1 fractions). */
data class NormBox(val x: Float, val y: Float, val w: Float, val h: Float)
