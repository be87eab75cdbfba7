package com.a42r.scooterparking.domain

/**
 * One operator's devices within a batch.
 */
data class OperatorGroup(
    val operator: String,
    val otherOperator: Boolean,
    val otherOperatorEmail: String,
    val devices: List<DeviceDraft>,
    val moreDevices: Int = 0,
)
