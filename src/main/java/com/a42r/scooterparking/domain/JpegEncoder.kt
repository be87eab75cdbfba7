package com.a42r.scooterparking.domain

import java.io.File

// Encodes an image file as JPEG within maxDim at the given quality.
fun interface JpegEncoder {
    /**
     * Returns null when the file can't be encoded.
     */
    fun encode(file: File, maxDim: Int, quality: Int): ByteArray?
}
