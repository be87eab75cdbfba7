/*
 * When invoked, passes the menu state and false to setReportRowMenu, then tries sharePhotos for
 * the report and shows a short toast if that call returns false.
 */
package com.a42r.scooterparking.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.a42r.scooterparking.data.Report

internal class SharePhotosMenuAction(
    private val context: Context,
    private val report: Report,
    private val menuState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Runs before sharing, so the menu state gets false even when sharePhotos returns false.
        setReportRowMenu(menuState, false)
        if (!sharePhotos(context, report)) {
            Toast.makeText(context, "No photos to share.", Toast.LENGTH_SHORT).show()
        }
    }
}
