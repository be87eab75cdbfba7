package com.a42r.scooterparking.domain

import java.io.File

/** Device analysis of evidence photos. */
interface DeviceAnalyzer {
    val available: Boolean

    suspend fun analyze(photos: List<File>, fix: Fix?, place: Place?): Analysis?

    /** The main identification pass (brand, deviceId); defaults to [analyze]. */
    suspend fun analyzeMain(photos: List<File>, fix: Fix?, place: Place?): Analysis? =
        analyze(photos, fix, place)

    /**
     * Checks the [photos] by running [analyze] on them. `null` when the analyzer is not
     * available or there are no photos.
     */
    suspend fun checkShots(photos: List<File>): ShotCheck? {
        // Checked first so an unavailable analyzer or an empty photo list never reaches analyze.
        if (!available || photos.isEmpty()) return null
        // No fix or place is passed, so the check rests on the photos alone; a null analysis is
        // still handed to ShotCheck.from.
        return ShotCheck.from(analyze(photos, null, null))
    }

    /** Locates the deviceId inside ONE photo. Default: unavailable, nothing found. */
    suspend fun findId(photo: File, operator: String?): IdFind = IdFind(IdRead.Unavailable, null)

    /** Reads the deviceId of a device from [photo] inside its [box]. Default: unavailable. */
    suspend fun readId(photo: File, box: NormBox, operator: String?): IdRead =
        IdRead.Unavailable

    /**
     * An extra identification pass over [photos] on top of [a]. Default returns [a]
     * unchanged.
     */
    suspend fun idPass(photos: List<File>, a: Analysis): Analysis? = a
}
