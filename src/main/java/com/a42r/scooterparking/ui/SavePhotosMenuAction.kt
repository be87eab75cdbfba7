/*
 * When invoked, passes the menu state and false to setReportRowMenu first, then calls the supplied
 * savePhotos with the report and a null file.
 */
package com.a42r.scooterparking.ui

import androidx.compose.runtime.MutableState
import com.a42r.scooterparking.data.Report
import java.io.File

internal class SavePhotosMenuAction(
    private val savePhotos: (Report, File?) -> Unit,
    private val report: Report,
    private val menuState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setReportRowMenu(menuState, false)
        savePhotos(report, null)
    }
}
