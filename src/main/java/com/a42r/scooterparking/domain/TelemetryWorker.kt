package com.a42r.scooterparking.domain

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.a42r.scooterparking.BuildConfig
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sends the queued AI telemetry in batches to the backend's `/api/v1/telemetry`; a sent batch
 * leaves the queue, a failed one stays and the work retries with backoff.
 */
class TelemetryWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val ctx = applicationContext
        // Opting out after events were queued drops them unsent.
        if (!App.init(ctx).securePrefs.telemetryEnabled) {
            // Opting out empties the queue here, so nothing queued earlier is ever sent.
            AiTelemetry.clear(ctx)
            return@withContext Result.success()
        }
        // Batches are sent one after another until the queue is empty. Each success drops exactly
        // the number of events just sent.
        while (true) {
            val batch = TelemetryBatch.nextBatch(AiTelemetry.queued(ctx))
            if (batch.isEmpty()) break
            val body = TelemetryBatch.payload(AiTelemetry.installId(ctx), BuildConfig.VERSION_NAME, batch)
            val req = Request.Builder()
                .url("${BuildConfig.API_BASE_URL}/api/v1/telemetry")
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()
            val sent = try {
                // `use` closes the response. Any non-2xx status counts as not sent, the same as a
                // network error.
                http.newCall(req).execute().use { it.isSuccessful }
            } catch (_: IOException) {
                false
            }
            // A failure stops the loop. Batches already sent have left the queue, so a retry sends
            // only the rest.
            if (!sent) return@withContext Result.retry()
            AiTelemetry.drop(ctx, batch.size)
        }
        Result.success()
    }

    private companion object {
        /**
         * One client is shared by every run, so its connection pool is reused.
         */
        val http = OkHttpClient()
    }
}
