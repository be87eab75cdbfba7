package com.a42r.scooterparking.ui

import android.content.Context

import com.a42r.scooterparking.cloud.CloudApi
import com.a42r.scooterparking.cloud.CloudPrefs
import com.a42r.scooterparking.cloud.CloudSync
import com.a42r.scooterparking.data.Report
import com.a42r.scooterparking.data.ReportStatus
import com.a42r.scooterparking.domain.EmailOptions
import com.a42r.scooterparking.domain.PhotoLinks

// Upload the report with its downsampled photos and return the hosted photo
// links; null on any failure.
internal suspend fun hostPhotos(ctx: Context, r: Report, prefs: CloudPrefs): PhotoLinks? =
    runCatching {
        // Payload is built as a draft so hosting photos does not mark the report sent.
        val imgs = CloudSync.downsampledPhotos(ctx, r)
        val payload = CloudSync.toJson(r.copy(status = ReportStatus.DRAFT), prefs.clientReportId(r.id))
        // Drop photo privacy entries that no longer match the photo count.
        payload.optJSONArray("photo_privacy")?.let {
            // A mismatched privacy list could pair settings with the wrong photos, so it is
            // dropped entirely.
            if (it.length() != imgs.size) payload.remove("photo_privacy")
        }
        // Beacon only as the sender's tracking setting allows.
        val requestBeacon = EmailOptions.requestBeacon(prefs.trackOpens, true)
        // Images are marked uploaded only after the upload returns without throwing, and only if
        // there were any.
        CloudApi(ctx).uploadReport(payload, imgs, photoLinks = true, beacon = requestBeacon)
            .also { if (imgs.isNotEmpty()) prefs.markImagesUploaded(r.id) }
            .let { PhotoLinks.parse(it.optJSONObject("photo_links")) }
    }.getOrNull()
