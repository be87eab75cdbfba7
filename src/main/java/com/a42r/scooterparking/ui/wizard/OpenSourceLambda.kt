/*
 * Turns a photo-source choice into a call to openSource. The view model, the camera launcher, the
 * photo adders, the context and the camera-open flag are all captured at construction and passed
 * along with the chosen source.
 */
package com.a42r.scooterparking.ui.wizard

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.a42r.scooterparking.ui.ReportViewModel

internal class OpenSourceLambda(
    private val vm: ReportViewModel,
    private val askCamera: ManagedActivityResultLauncher<String, Boolean>,
    private val adders: PhotoAdders,
    private val context: Context,
    private val cameraOpen: MutableState<Boolean>,
) : (PhotoSource) -> Unit {
    override fun invoke(source: PhotoSource) =
        openSource(vm, askCamera, adders, context, cameraOpen, source)
}
