package com.a42r.scooterparking.domain

import com.a42r.scooterparking.data.Report
import com.a42r.scooterparking.data.ReportStatus
import org.json.JSONArray

/**
 * Tracks whether photos shared across a group of sibling reports are still
 * in use by any of them.
 */
object SiblingPhotos {

    /**
     * Every sibling is either lodged or sent, or no longer holds any photos.
     * An empty list counts as all gone.
     */
    fun allLeft(siblings: List<Report>): Boolean =
        siblings.all { it.status in ReportStatus.LODGED_OR_SENT || !holdsPhotos(it) }

    /** Some sibling still carries the photos, so they must be kept. */
    fun stillShared(siblings: List<Report>): Boolean =
        siblings.any(::holdsPhotos)

    /**
     * Unparseable or null photo JSON counts as holding no photos, so a corrupt sibling never keeps
     * shared photos alive and counts as gone in allLeft.
     */
    private fun holdsPhotos(r: Report): Boolean =
        runCatching { JSONArray(r.photosJson).length() > 0 }.getOrDefault(false)
}
