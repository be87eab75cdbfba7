package com.a42r.scooterparking.ui

import java.io.File

/**
 * No photo is the AI's pick: always answers false, whatever file is passed in.
 */
internal object NoAiPick : (File) -> Boolean {
    /**
     * The file is ignored; every call gives the same answer.
     */
    override fun invoke(
        f: File,
    ): Boolean = false
}
