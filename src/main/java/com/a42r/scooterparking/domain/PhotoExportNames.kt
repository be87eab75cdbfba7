package com.a42r.scooterparking.domain

import java.io.File
import org.json.JSONArray

/**
 * Export naming and source resolution: builds filenames for export, extracts
 * the persisted photo paths from an incident's photos_json, and maps each
 * photo to the file that should be exported — the send copy when it exists,
 * else the original.
 */
internal object PhotoExportNames {

    /** MediaStore placement — one album for all exported photos. */
    const val ALBUM = "Scooter Parking Crimes"
    /**
     * Relative MediaStore path; changing ALBUM moves where new exports land.
     */
    const val RELATIVE_DIR = "Pictures/$ALBUM"

    /**
     * Filename built from [ref]: characters outside [A-Za-z0-9._-] become "-",
     * leading/trailing "-" and "." are trimmed, blank falls back to "report",
     * and the result is capped at 60 characters. A single photo gets no
     * numeric suffix.
     */
    fun fileName(ref: String, index: Int, total: Int): String {
        // Example: " AB 12/x " becomes "AB-12-x"; "..." trims to blank and becomes "report".
        val safe = ref.trim()
            .replace(Regex("[^A-Za-z0-9._-]+"), "-")
            .trim('-', '.')
            .ifBlank { "report" }
            .take(60)
        // Suffix is 1-based: index 0 of 3 gives "ref_1.jpg".
        return if (total <= 1) "$safe.jpg" else "${safe}_${index + 1}.jpg"
    }

    /**
     * The photo paths stored as a JSON array in [photosJson]; unparseable
     * JSON yields an empty list.
     */
    fun photosOf(photosJson: String): List<File> = runCatching {
        // A non-array or a non-string element throws and makes the whole list empty, not partial.
        val arr = JSONArray(photosJson)
        (0 until arr.length()).map { File(arr.getString(it)) }
    }.getOrDefault(emptyList())

    /**
     * The files to export for [photos]: each photo's send copy when present,
     * else the original itself. Paths that resolve to no file are dropped and
     * duplicates collapse.
     */
    fun exportFiles(photos: List<File>): List<File> = photos
        .mapNotNull { original ->
            val reportDir = PhotoStore.reportDirOf(original)
            // The send folder is mapped back to its report folder first, so a photo already in
            // send still resolves its copy there.
            val copy = reportDir?.let { OriginalsPurge.sendCopyOf(it, original) }
            when {
                // The send copy wins over the original only when it exists as a regular file.
                copy != null && copy.isFile -> copy
                original.isFile -> original
                else -> null
            }
        }
        .distinct()
}
