package com.a42r.scooterparking.ui

import android.graphics.Bitmap

import com.a42r.scooterparking.domain.App

import java.io.File

/**
 * Fixed 256 size cap, unlike baseThumbnail; may return null.
 */
internal suspend fun thumbnailBitmap(f: File): Bitmap? =
    App.get().photoStore.thumbnail(f, 256)
