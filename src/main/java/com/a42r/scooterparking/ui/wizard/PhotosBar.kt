package com.a42r.scooterparking.ui.wizard

/** What the bottom bar offers. */
enum class PhotosBar { CHOICE, NEXT }
