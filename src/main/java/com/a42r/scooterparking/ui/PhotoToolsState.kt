/*
 * Holds Compose-observable choices of which photo file is being viewed, edited or marked; opening
 * or editing first cancels any pending inline confirmation.
 */
package com.a42r.scooterparking.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File

class PhotoToolsState(val confirm: InlineConfirmController) {
    var viewing by mutableStateOf<File?>(null)
    var editing by mutableStateOf<File?>(null)
    var markingId by mutableStateOf<File?>(null)

    fun open(f: File) { confirm.cancel(); viewing = f }

    fun edit(f: File) { confirm.cancel(); editing = f }
}
