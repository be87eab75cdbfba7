package com.a42r.scooterparking.domain

/** A decoded id reading plus the box it was found in (box may be null). */
data class IdFind(val read: IdRead, val box: NormBox?)
