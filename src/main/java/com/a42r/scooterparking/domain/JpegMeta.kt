package com.a42r.scooterparking.domain

import java.io.ByteArrayOutputStream

// Removes metadata segments (EXIF/XMP and other APPn past APP0, comments)
// from JPEG bytes. Non-JPEG or malformed input passes through untouched.
object JpegMeta {
    private fun u16(b: ByteArray, i: Int) = ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF)

    fun strip(jpeg: ByteArray): ByteArray {
        // Needs at least the SOI marker plus one more marker's bytes; anything else is returned as
        // given.
        if (jpeg.size < 4 || u16(jpeg, 0) != 0xFFD8) return jpeg
        val out = ByteArrayOutputStream(jpeg.size)
        out.write(jpeg, 0, 2) // SOI
        var i = 2
        // Stops when fewer than four bytes remain for a marker and length; reaching here without
        // SOS or EOI returns the input unchanged.
        while (i + 4 <= jpeg.size) {
            if (jpeg[i].toInt() and 0xFF != 0xFF) return jpeg // desynced
            val marker = jpeg[i + 1].toInt() and 0xFF
            if (marker == 0xFF) { i++; continue } // fill bytes
            if (marker == 0xD9 || marker == 0xDA) { // EOI / SOS: scan data + EOI to end
                out.write(jpeg, i, jpeg.size - i)
                return out.toByteArray()
            }
            // The big-endian length counts its own two bytes but not the marker, so a segment
            // spans 2 + len bytes.
            val len = u16(jpeg, i + 2)
            // A length that is too short or runs past the end means malformed input, so the
            // original bytes are returned whole.
            if (len < 2 || i + 2 + len > jpeg.size) return jpeg
            // Keep everything but the metadata segments: APP1..APP15 and
            // COM = comments. APP0 (JFIF) stays.
            val drop = marker in 0xE1..0xEF || marker == 0xFE
            if (!drop) out.write(jpeg, i, 2 + len)
            i += 2 + len
        }
        return jpeg
    }

    // Whether an APP1 Exif segment appears before the scan data; an XMP APP1
    // segment doesn't count.
    fun hasExif(jpeg: ByteArray): Boolean {
        if (jpeg.size < 4 || u16(jpeg, 0) != 0xFFD8) return false
        var i = 2
        while (i + 4 <= jpeg.size) {
            if (jpeg[i].toInt() and 0xFF != 0xFF) return false // desynced
            val marker = jpeg[i + 1].toInt() and 0xFF
            if (marker == 0xFF) { i++; continue } // fill bytes
            if (marker == 0xD9 || marker == 0xDA) return false // EOI / SOS: no more tables
            val len = u16(jpeg, i + 2)
            // Requires room for "Exif" plus its two zero bytes; the four-byte check is what tells
            // Exif from XMP in APP1.
            if (marker == 0xE1 && len >= 8 && i + 10 <= jpeg.size &&
                String(jpeg, i + 4, 4, Charsets.ISO_8859_1) == "Exif") return true
            i += 2 + len
        }
        return false
    }
}
