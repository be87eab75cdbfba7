package com.a42r.scooterparking.ui.wizard

/** The actions that add photos from the camera and from the gallery. */
class PhotoAdders(val camera: () -> Unit, val gallery: () -> Unit)
