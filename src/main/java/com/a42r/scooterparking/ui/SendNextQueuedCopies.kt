package com.a42r.scooterparking.ui

import com.a42r.scooterparking.data.Report

import java.io.File

/** Makes the send copies of the queued report's photos in [dir]. */
internal suspend fun sendNextQueuedCopies(
    model: ReportViewModel,
    dir: String,
    report: Report,
): List<File> =
    model.app.photoStore.makeSendCopies(dir, model.photoFiles(report))
