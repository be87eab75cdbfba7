package com.a42r.scooterparking.domain

import java.io.File

/**
 * Plans which send copies of an incident's photos to keep and which files in
 * the send directory can be deleted. Pure, so it works without a real filesystem.
 */
object OriginalsPurge {
    /** 48 hours, in milliseconds. */
    const val AFTER_MS = 48L * 60 * 60 * 1_000

    /** The send subdirectory under an incident dir. */
    const val SEND_DIR = "send"

    /** `spc_<photo-base>_w.jpg` — the send copy's name. */
    fun sendCopyName(photo: File): String =
        "spc_" + photo.nameWithoutExtension + "_w.jpg"

    /** Where [photo]'s send copy lives: in [reportDir]/`send/`, unless [photo] already is one. */
    fun sendCopyOf(reportDir: File, photo: File): File {
        // Photos already inside a "send" directory are their own copy, so planning over send
        // copies does not nest send/send.
        if (photo.parentFile?.name == SEND_DIR) return photo
        return File(File(reportDir, SEND_DIR), sendCopyName(photo))
    }

    /**
     * From the [existing] files, keeps the send copies of [photos], deletes the
     * rest (sorted by path), and lists the photos whose send copy is missing.
     */
    fun plan(reportDir: File, photos: List<File>, existing: Set<File>): Plan {
        val sendCopies = photos.map { sendCopyOf(reportDir, it) }
        // distinct drops duplicates when two photos share a base name, e.g. a.jpg and a.png both
        // map to spc_a_w.jpg.
        val keep = sendCopies.filter { it in existing }.distinct()
        // Indexes match sendCopies because both come from photos in the same order.
        val missingSendCopies = photos.filterIndexed { i, _ -> sendCopies[i] !in existing }
        val keepSet = keep.toSet()
        // Sorting by path gives a stable deletion order for the same input set.
        val delete = existing.filter { it !in keepSet }.sortedBy { it.path }
        return Plan(keep, delete, missingSendCopies)
    }

    data class Plan(
        val keep: List<File>,
        val delete: List<File>,
        val missingSendCopies: List<File>,
    )
}
