package com.a42r.scooterparking.domain

import java.io.File
import java.security.MessageDigest

/** Identifies a photo set: the same files, unchanged and in the same order, give the same string. */
object PhotoFingerprint {
    /**
     * Only the path, size and modified time of each file go into the hash, never its bytes, so no
     * photo is read.
     */
    fun of(photos: List<File>): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // The newline ends each file's entry, so one file's fields can't run into the next file's.
        photos.forEach { f -> digest.update("${f.absolutePath}|${f.length()}|${f.lastModified()}\n".toByteArray()) }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
