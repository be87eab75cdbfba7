package com.a42r.scooterparking.domain

/**
 * Collapse the N devices the model sees into the count of physical scooters at the place.
 * Absent several confident distinct ids, the devices are treated as ONE scooter.
 *
 * Two gates, deliberately separate:
 *  • `userMulti`  , the person's explicit multi pick, ALWAYS honored.
 *  • `aiMulti`    , the model emits at least [MIN_DISTINCT_IDS] distinct ids at
 *                   ≥[ID_MIN_CONFIDENCE].
 */
object DeviceCollapse {

    /** Minimum model confidence to trust a printed id enough to call a place multi-vehicle. */
    const val ID_MIN_CONFIDENCE = 0.8f
    const val MIN_DISTINCT_IDS = 2

    /** Confident (normalized, ≥[ID_MIN_CONFIDENCE]) distinct deviceIds the model emitted. */
    fun confidentIds(devices: List<DetectedDevice>): Set<String> =
        devices.filter { it.deviceId != null && it.deviceIdConfidence >= ID_MIN_CONFIDENCE }
            .map { DeviceMerge.norm(it.deviceId) }
            .filter { it.isNotEmpty() }
            .toSet()

    /** The model saw ≥2 distinct confident ids: possibly multiple scooters. */
    fun aiFoundMultiple(devices: List<DetectedDevice>): Boolean =
        confidentIds(devices).size >= MIN_DISTINCT_IDS

    /**
     * A confidence without an id counts as 0, so a device with no id cannot outrank one that has
     * an id.
     */
    private fun idConf(d: DetectedDevice): Float = if (d.deviceId != null) d.deviceIdConfidence else 0f

    /**
     * Collapse `devices` into ONE physical scooter: take the representative and fill its gaps
     * (brand / deviceId / kind / description / photo) from the others, and join the photos
     * and violations of EVERY merged device. The representative is the one with the most
     * confident deviceId, then the most confident brand, then the lowest index.
     */
    fun collapse(devices: List<DetectedDevice>): DetectedDevice? {
        // Empty input gives null, which apply turns into an empty list.
        if (devices.isEmpty()) return null
        // Ties on id confidence fall to brand confidence, then input order; e.g. id confidences
        // 0.9, 0.9, 0.5 with brand confidences 0.3, 0.7, 0.9 rank as indices 1, 0, 2.
        val ranked = devices.indices.sortedWith(
            compareByDescending<Int> { idConf(devices[it]) }
                .thenByDescending { devices[it].brandConfidence }
                .thenBy { it },
        )
        var rep = devices[ranked.first()]
        // Fill the rep's gaps from the other devices, and collect the photos they appear in.
        for (k in ranked.drop(1)) {
            val d = devices[k]
            // Ids are compared after DeviceMerge.norm, and an empty result counts as unknown
            // rather than as a contradiction.
            val repId = DeviceMerge.norm(rep.deviceId)
            val dId = DeviceMerge.norm(d.deviceId)
            // The brand is taken only when the ids don't contradict each other.
            val brandFrom = if (rep.brand == null && d.brand != null &&
                (repId.isEmpty() || dId.isEmpty() || repId == dId)
            ) d else null
            val idFrom = if (rep.deviceId == null && d.deviceId != null &&
                // The id is taken only when the brands don't contradict each other.
                (rep.brand == null || d.brand == null || rep.brand.equals(d.brand, ignoreCase = true))
            ) d else null
            // Each confidence moves with the value it belongs to, and a brand or id the rep
            // already has is never replaced.
            rep = rep.copy(
                brand = brandFrom?.brand ?: rep.brand,
                brandConfidence = if (brandFrom != null) d.brandConfidence else rep.brandConfidence,
                deviceId = idFrom?.deviceId ?: rep.deviceId,
                deviceIdConfidence = if (idFrom != null) d.deviceIdConfidence else rep.deviceIdConfidence,
                kind = rep.kind ?: d.kind,
                description = rep.description.ifBlank { d.description },
                // A rep without a photo of its own takes the duplicate's photo and box.
                photo = rep.photo ?: d.photo,
                box = if (rep.photo != null) rep.box else d.box,
                photos = rep.photos + d.photos,
                violations = rep.violations + d.violations,
            )
        }
        return rep
    }

    /**
     * Apply the two gates: collapse to ONE scooter unless the person picked multi OR the model
     * already read ≥2 distinct confident ids (then keep the per-device list).
     */
    fun apply(parsed: ParsedDevices, userMulti: Boolean): ParsedDevices =
        if (userMulti || aiFoundMultiple(parsed.devices))
            // Returned unchanged, one entry per device.
            parsed
        else
            // ONE place = ONE vehicle, kept at index 0.
            ParsedDevices(listOfNotNull(collapse(parsed.devices)), 0)
}
