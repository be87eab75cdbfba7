/*
 * Saves every report except the first and returns copies carrying the ids the inserts returned.
 */
package com.a42r.scooterparking.ui

import com.a42r.scooterparking.data.Report

class ReportViewModelPersistAllRest(private val reports: List<Report>, private val model: ReportViewModel) {
    /**
     * Each insert gets a copy with id 0; zero or one report yields an empty list.
     */
    suspend operator fun invoke(): List<Report> =
        reports.drop(1).map { rep -> rep.copy(id = model.app.db.insert(rep.copy(id = 0L))) }
}
