package com.a42r.scooterparking.domain

// A recorded key lock: which problem the key has and since when.
data class KeyDisabled(val problem: KeyProblem, val sinceMs: Long)
