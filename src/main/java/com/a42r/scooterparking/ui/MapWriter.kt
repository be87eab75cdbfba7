/*
 * Writes one PNG byte array as the map image file for each listed report.
 */
package com.a42r.scooterparking.ui

import com.a42r.scooterparking.data.Report

internal class MapWriter(private val reports: List<Report>, private val model: ReportViewModel, private val dirId: String, private val png: ByteArray) {
    operator fun invoke() {
        for (r in reports) {
            // Each write sits in runCatching, so one report's failure is dropped and the loop goes
            // on.
            runCatching {
                val f = model.mapFile(dirId, r.ref)
                f.parentFile?.mkdirs()
                f.writeBytes(png)
            }
        }
    }
}
