/*
 * Records the given file in the fix-id state holder through setReportWizardFile.
 */
package com.a42r.scooterparking.ui.wizard

import androidx.compose.runtime.MutableState
import java.io.File

internal class SetFixIdLambda(
    private val fixIdOn: MutableState<File?>,
) : (File) -> Unit {
    override fun invoke(f: File) = setReportWizardFile(fixIdOn, f)
}
