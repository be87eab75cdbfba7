package com.a42r.scooterparking.domain

import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * Builds the operator email as raw MIME bytes: envelope headers, a text (or
 * text + HTML) body with optional inline images, and base64 file attachments.
 */
object OperatorEmail {

    /** Domain part of generated Message-IDs. */
    const val MESSAGE_ID_DOMAIN = "spc.mail.example"

    // ---- Attachment sets ----------------------------------------------------

    /** The photos, followed by the map when it exists as a file. */
    fun attachments(photos: List<File>, map: File?): List<File> =
        photos + listOfNotNull(map?.takeIf { it.isFile })

    // ---- Threading ----------------------------------------------------------

    /** A globally unique RFC 5322 Message-ID. */
    fun newMessageId(): String = "<${UUID.randomUUID()}@$MESSAGE_ID_DOMAIN>"

    /** The RFC 5322 `Date:` value, pinned to UTC. */
    fun rfc5322Date(epochMillis: Long): String {
        val fmt = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        return fmt.format(Date(epochMillis))
    }

    // ---- Message assembly ---------------------------------------------------

    /**
     * Build the full MIME message as raw bytes. With [MimeExtras.html] null the
     * body is a single text/plain part. With html set, the body becomes
     * multipart/alternative(text/plain, text/html); any [MimeExtras.inline]
     * images are wrapped multipart/related around it, so they are not shown as
     * attachments. Each file in [attachments] is attached base64-encoded.
     */
    fun mime(
        to: String,
        subject: String,
        body: String,
        attachments: List<File>,
        boundary: String = "spc-" + UUID.randomUUID(),
        extras: MimeExtras = MimeExtras(),
    ): ByteArray {
        val out = ByteArrayOutputStream()

        // Every line ends in CRLF.
        fun line(s: String = "") {
            out.write((s + "\r\n").toByteArray(Charsets.UTF_8))
        }

        // A text/plain or text/html part, base64'd.
        fun textPart(contentType: String, text: String) {
            line("Content-Type: $contentType; charset=UTF-8")
            line("Content-Transfer-Encoding: base64")
            line()
            // Normalise every line ending to CRLF.
            val crlfBody = text.replace("\r\n", "\n").replace("\n", "\r\n")
            // Long bodies become 76-character base64 lines, within the 78-character MIME line
            // guideline.
            line(base64Lines(crlfBody.toByteArray(Charsets.UTF_8)))
        }

        line("To: $to")
        line("Subject: ${encodeHeader(subject)}")
        line("Date: ${rfc5322Date(extras.date)}")
        line("Message-ID: ${extras.messageId}")

        // Values without '@' are dropped so no header is written with an unusable address.
        extras.readReceiptTo
            ?.takeIf { it.contains('@') }
            ?.let { line("Disposition-Notification-To: $it") }

        line("MIME-Version: 1.0")
        line("Content-Type: multipart/mixed; boundary=\"$boundary\"")
        line()
        line("--$boundary")

        if (extras.html == null) {
            textPart("text/plain", body)
        } else {
            // Both derived boundaries start with the outer one, so the outer boundary must never
            // appear inside these parts; a random UUID makes that unlikely.
            val altBoundary = "$boundary-alt"
            val relBoundary = "$boundary-rel"
            // The body IS the multipart/alternative part. With inline images the
            // alternative nests inside a multipart/related.
            if (extras.inline.isNotEmpty()) {
                line("Content-Type: multipart/related; boundary=\"$relBoundary\"")
                line()
                line("--$relBoundary")
            }
            line("Content-Type: multipart/alternative; boundary=\"$altBoundary\"")
            line()
            line("--$altBoundary")
            textPart("text/plain", body)
            line("--$altBoundary")
            textPart("text/html", extras.html)
            // The alternative's closing delimiter must precede the first related part, or the
            // images would be parsed as a third alternative.
            line("--$altBoundary--")
            if (extras.inline.isNotEmpty()) {
                for (img in extras.inline) {
                    line("--$relBoundary")
                    line("Content-Type: ${img.contentType}; name=\"${img.name}\"")
                    line("Content-Disposition: inline; filename=\"${img.name}\"")
                    line("Content-ID: <${img.cid}>")
                    line("Content-Transfer-Encoding: base64")
                    line()
                    line(base64Lines(img.bytes))
                }
                line("--$relBoundary--")
            }
        }

        // Each file is read whole into memory and base64 grows it by about a third, so large
        // attachments cost roughly 2.3x their size in RAM.
        for (p in attachments.map { MailAttachment(it) }) {
            line("--$boundary")
            line("Content-Type: ${p.contentType}; name=\"${p.file.name}\"")
            line("Content-Disposition: attachment; filename=\"${p.file.name}\"")
            line("Content-Transfer-Encoding: base64")
            line()
            line(base64Lines(p.file.readBytes()))
        }

        // The closing delimiter is written even with no attachments, ending the mixed part after
        // the body alone.
        line("--$boundary--")
        return out.toByteArray()
    }

    // ---- Part bodies --------------------------------------------------------

    /**
     * RFC 2047 `B` encoding when the value carries any character outside
     * printable ASCII; plain ASCII headers stay readable.
     */
    fun encodeHeader(v: String): String =
        if (v.all { it.code in 0x20..0x7e }) v
        else "=?UTF-8?B?" +
            Base64.getEncoder().encodeToString(v.toByteArray(Charsets.UTF_8)) +
            "?="

    /**
     * Output has no trailing CRLF; the caller's line() adds it.
     */
    private fun base64Lines(bytes: ByteArray): String =
        Base64.getEncoder().encodeToString(bytes)
            .chunked(76).joinToString(separator = "\r\n")
}
