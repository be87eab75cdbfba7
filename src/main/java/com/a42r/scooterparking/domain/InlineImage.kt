package com.a42r.scooterparking.domain

// One inline image part; contentType defaults to image/jpeg.
class InlineImage(val cid: String, val bytes: ByteArray, val name: String, val contentType: String = "image/jpeg")
