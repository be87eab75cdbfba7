/*
 * Background worker that runs PhotoRetention's purge of sent originals whenever the periodic
 * schedule fires.
 */
package com.a42r.scooterparking.domain

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class PhotoRetentionWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Any failure is swallowed, so WorkManager always sees success and never retries this run.
        runCatching { PhotoRetention.purgeSentOriginals(applicationContext) }
        return Result.success()
    }
}
