/*
 * Loads a report by id from the database, or null.
 */
package com.a42r.scooterparking.ui

import com.a42r.scooterparking.data.Report

internal suspend fun ReportViewModel.existingReportById(id: Long): Report? = app.db.byId(id)
