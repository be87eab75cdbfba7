package com.a42r.scooterparking.ui

import java.io.File

/**
 * Calls [onNoPersonalInfo] with the bound file and the new value.
 */
internal class PersonalInfoChangeHandler(
    private val onNoPersonalInfo: (File, Boolean) -> Unit,
    private val file: File,
) : (Boolean) -> Unit {
    /**
     * A class instead of a lambda, fixing file at construction so every call reports against the
     * same file.
     */
    override fun invoke(value: Boolean) = onNoPersonalInfo(file, value)
}
