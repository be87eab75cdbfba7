/*
 * Loads a saved report by id from the app database.
 */
package com.a42r.scooterparking.ui

import com.a42r.scooterparking.data.Report

internal suspend fun openDraftLoad(model: ReportViewModel, id: Long): Report? =
    model.app.db.byId(id)
