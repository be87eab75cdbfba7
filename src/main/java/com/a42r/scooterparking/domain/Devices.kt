package com.a42r.scooterparking.domain

/**
 * Unless [multi] is set or the AI itself reported several devices,
 * collapse the detected devices into one via [DeviceCollapse] and make
 * it the primary finding.
 */
fun Analysis.forDevices(multi: Boolean): Analysis {
    // Several AI-reported devices are kept as they are, so primary is left untouched on this path.
    if (multi || DeviceCollapse.aiFoundMultiple(devices)) {
        return this
    }
    // With zero or one device there is nothing to collapse; only the primary index is reset.
    if (devices.size < 2) {
        return copy(primary = 0)
    }
    // If no winner emerges, the list stays intact and the first device becomes primary.
    val winner = DeviceCollapse.collapse(devices)
        ?: return copy(primary = 0)
    return copy(
        brand = winner.brand,
        brandConfidence = winner.brandConfidence,
        deviceId = winner.deviceId,
        deviceIdConfidence = winner.deviceIdConfidence,
        devices = listOf(winner),
        primary = 0,
    )
}
