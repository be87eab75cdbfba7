package com.a42r.scooterparking.domain

/** File content together with its name. */
class NamedBytes(val name: String, val bytes: ByteArray)
