package com.a42r.scooterparking.ui

import java.io.File

// Delete each excluded file, ignoring failures.
internal suspend fun finishSendDelete(excluded: List<File>) {
    // One failed delete does not stop the rest.
    for (file in excluded) {
        runCatching { file.delete() }
    }
}
