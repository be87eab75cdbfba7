/*
 * Holds the shared test fixtures: a complete Report whose ref, status and creation time a test can
 * set, and a writer that puts a small real JPEG on disk.
 */
package com.a42r.scooterparking

import com.a42r.scooterparking.data.Report
import com.a42r.scooterparking.data.ReportStatus
import com.a42r.scooterparking.data.SendMode
import java.io.File

/** A report with every required field filled, for tests to copy from. */
fun testReport(
    ref: String = "SPC-TEST",
    status: ReportStatus = ReportStatus.SENT,
    createdAt: Long = 1_700_000_000_000,
) = Report(
    ref = ref, createdAt = createdAt, lat = -37.8136, lng = 144.9631, accuracyM = 8f,
    addressRoad = "Swanston Street", addressCity = "Melbourne", addressState = "VIC", addressCounty = null,
    brand = "Lime", brandConfidence = 0.9f, deviceId = "123-456", deviceIdConfidence = 0.8f,
    violationsJson = "[\"BLOCKING_FOOTPATH\"]", notes = "", photosJson = "[]", mapImage = null,
    sendMode = SendMode.REVIEW_FIRST, recipient = "ops@example.com", subject = "Badly parked scooter",
    body = "", includeName = false, includeEmail = false, includePhone = false, includeCityState = true,
    status = status, providerMessageId = null, sentAt = null,
)

/** Writes a small real JPEG (a solid colour) to [file], as the camera would. */
fun writeTestPhoto(file: File, color: Int = android.graphics.Color.GREEN): File {
    // Missing parent folders are created, so a path in a photo folder that doesn't exist yet still
    // works.
    file.parentFile?.mkdirs()
    // At 64 by 48 pixels the file stays small, yet it is still a real JPEG that a decoder can
    // read.
    val bmp = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888)
    bmp.eraseColor(color)
    file.outputStream().use { bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }
    return file
}
