package com.a42r.scooterparking.ui

import com.a42r.scooterparking.data.Report

import java.io.File

/** Makes the send copies of the report's photos in [dirId]. */
internal suspend fun sendReportCopies(
    model: ReportViewModel,
    dirId: String,
    report: Report,
): List<File> =
    model.app.photoStore.makeSendCopies(dirId, model.photoFiles(report))
