package com.a42r.scooterparking.ui

import android.graphics.Bitmap

import com.a42r.scooterparking.domain.App
import com.a42r.scooterparking.domain.PhotoPrivacy

import java.io.File

// Sent photos are previewed with their privacy settings applied; privacy must be set for them.
internal suspend fun loadZoomableBase(
  sent: Boolean,
  file: File,
  privacy: PhotoPrivacy?,
  maxDim: Int,
): Bitmap? {
  val photos = App.get().photoStore
  // The !! throws when a sent photo has null privacy. Unsent photos get a plain thumbnail with
  // privacy unused.
  return if (sent) photos.redactedPreview(file, privacy!!, maxDim)
    else photos.thumbnail(file, maxDim)
}
