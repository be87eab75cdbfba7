package com.a42r.scooterparking.domain

import java.io.File

/** An outgoing email part backed by a file. */
data class MailAttachment(
    val file: File,
    /** MIME type written to the part's Content-Type; defaults to one guessed
     *  from the file extension via [typeOf]. */
    val contentType: String = typeOf(file),
) {
    /**
     * Extension match ignores case, so "PHOTO.JPG" gets image/jpeg; a file with no extension or an
     * unknown one gets application/octet-stream.
     */
    companion object {
        /** File-extension fallback only — see [contentType]. */
        fun typeOf(f: File) = when (f.extension.lowercase()) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            else -> "application/octet-stream"
        }
    }
}
