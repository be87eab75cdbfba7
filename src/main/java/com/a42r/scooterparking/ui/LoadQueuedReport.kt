package com.a42r.scooterparking.ui

/** Loads a stored report by id. */
internal suspend fun loadQueuedReport(model: ReportViewModel, id: Long) =
    model.app.db.byId(id)
