/*
 * Formats a fix's latitude and longitude into three map link strings.
 */
package com.a42r.scooterparking.domain

/** Map deep links for a fix. */
object MapLinks {
    fun google(fix: Fix) = "https://www.google.com/maps/search/?api=1&query=${fix.lat},${fix.lng}"
    /**
     * The fragment repeats the coordinates after zoom level 16.
     */
    fun osmand(fix: Fix) = "https://osmand.net/map?pin=${fix.lat},${fix.lng}#16/${fix.lat}/${fix.lng}"
    fun geo(fix: Fix) = "geo:${fix.lat},${fix.lng}"
}
