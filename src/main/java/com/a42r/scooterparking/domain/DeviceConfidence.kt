/*
 * Judges a DeviceDraft confident only when both operator and id pass, each by a user edit or a
 * score meeting its threshold.
 */
package com.a42r.scooterparking.domain

object DeviceConfidence {
    const val OPERATOR_MIN = 0.80f
    const val ID_MIN = 0.70f

    /**
     * A blank operator always fails, even when edited; a score of exactly 0.80 passes.
     */
    fun operatorOk(d: DeviceDraft) = d.operator.isNotBlank() &&
        (d.operatorEdited || d.operatorConfidence >= OPERATOR_MIN)

    fun idOk(d: DeviceDraft): Boolean {
        if (d.deviceId.isBlank()) return d.idUnreadable // a blank id only passes when marked unreadable
        return d.idEdited || d.idConfidence >= ID_MIN
    }

    fun confident(d: DeviceDraft): Boolean = operatorOk(d) && idOk(d)
}
