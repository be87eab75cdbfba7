package com.a42r.scooterparking.domain

import java.io.File

/** An email ready to be sent. */
class AssembledEmail(
    val body: String,
    /** HTML alternative, or null. */
    val html: String?,
    /** Inline image parts, kept apart from the attachments. */
    val inline: List<InlineImage>,
    /** Regular attachment parts. */
    val attachments: List<NamedBytes>,
    val hosted: Boolean,
    val beacon: Boolean,
    /** Files attached as they are on disk (photos, map), for the senders that take files. */
    val files: List<File> = emptyList(),
) {
    /** Text lengths plus the byte sizes of all parts. */
    val rawSize: Int get() = body.length + (html?.length ?: 0) +
        inline.sumOf { it.bytes.size } + attachments.sumOf { it.bytes.size } + files.sumOf { it.length().toInt() }
}
