/*
 * An action that passes a photo file and its source, together with the captured view model and
 * adders, to replace.
 */
package com.a42r.scooterparking.ui.wizard

import com.a42r.scooterparking.ui.ReportViewModel
import java.io.File

internal class ReplacePhotoLambda(
    private val vm: ReportViewModel,
    private val adders: PhotoAdders,
) : (File, PhotoSource) -> Unit {
    override fun invoke(f: File, src: PhotoSource) = replace(vm, adders, f, src)
}
