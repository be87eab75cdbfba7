package com.a42r.scooterparking.ui.wizard

/** The three chips. */
enum class ChipKey { OPERATOR, DEVICE, PROBLEMS }
