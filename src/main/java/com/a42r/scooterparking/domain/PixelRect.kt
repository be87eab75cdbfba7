package com.a42r.scooterparking.domain

/** Integer pixel bounds; right and bottom are exclusive. */
data class PixelRect(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    /**
     * The right edge is exclusive: left 10 and right 15 give a width of 5.
     */
    val width: Int get() = right - left
    val height: Int get() = bottom - top
}
