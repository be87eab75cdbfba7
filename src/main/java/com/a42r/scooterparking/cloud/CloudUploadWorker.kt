package com.a42r.scooterparking.cloud

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.a42r.scooterparking.data.AppDatabase
import java.io.IOException

/**
 * Converts one local report to JSON and uploads it, with its photos if they
 * have not been uploaded yet.
 */
class CloudUploadWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext
        // A missing id reads as -1, which finds no report and ends as a silent success.
        val localId = inputData.getLong(KEY_REPORT_ID, -1)
        val prefs = CloudPrefs(app)

        // Returning success rather than retry keeps WorkManager from looping while sync is off or
        // signed out.
        if (!prefs.enabled || !CloudAuth.isConfigured(app) || !CloudAuth.isSignedIn(app)) {
            // Nothing to upload against. Drop silently.
            CloudSync.forget(localId)
            return Result.success()
        }
        val report = AppDatabase.get(app).reportDao().byId(localId)
        if (report == null || !CloudSync.needsSync(report, prefs)) {
            CloudSync.forget(localId)
            return Result.success()
        }

        // Photos go only on the first successful upload; later edits resend the report JSON alone.
        val sendImages = !prefs.imagesUploaded(localId)
        return try {
            val images = if (sendImages) CloudSync.downsampledPhotos(app, report) else emptyList()
            val payload = CloudSync.toJson(report, prefs.clientReportId(localId))
            // A privacy list that doesn't line up one-to-one with the photos
            // being sent would mispair them, so it is left out.
            payload.optJSONArray("photo_privacy")?.let {
                if (it.length() != images.size) payload.remove("photo_privacy")
            }
            CloudApi(app).uploadReport(payload, images)

            prefs.markSynced(localId, CloudSync.fingerprint(report), sendImages)
            CloudSync.forget(localId)
            CloudSync.report(app, "Uploaded ${report.ref} (${report.status.name.lowercase().replace('_', ' ')})")
            Result.success()
        } catch (e: CloudApi.HttpError) {
            when (e.code) {
                // Auth rejected; wait for the person to sign in again.
                401, 403 -> {
                    CloudSync.report(app, "Upload refused — sign in again (${e.code})")
                    CloudSync.forget(localId)
                    Result.failure()
                }
                // Timeouts, throttling and any 5xx are treated as temporary and go through the
                // capped retry.
                408, 429, in 500..Int.MAX_VALUE -> retry(app, e)
                else -> {
                    // Rejected payload. Will not fix itself; don't loop.
                    prefs.markSynced(localId, CloudSync.fingerprint(report), false)
                    CloudSync.forget(localId)
                    CloudSync.report(app, "Server rejected ${report.ref}: ${e.message}")
                    Result.failure()
                }
            }
        } catch (e: IOException) {
            // Network failures are retried the same way as temporary server errors.
            retry(app, e)
        }
    }

    private fun retry(ctx: Context, e: Exception): Result {
        CloudSync.report(ctx, "Upload will retry: ${e.message ?: e.javaClass.simpleName}")
        // runAttemptCount starts at 0, so retries stop once it reaches 12 and the work then fails.
        return if (runAttemptCount >= MAX_ATTEMPTS) Result.failure() else Result.retry()
    }

    companion object {
        const val KEY_REPORT_ID = "reportId"
        private const val MAX_ATTEMPTS = 12
    }
}
