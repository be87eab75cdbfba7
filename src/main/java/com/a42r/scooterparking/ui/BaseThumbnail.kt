package com.a42r.scooterparking.ui

import android.graphics.Bitmap

import com.a42r.scooterparking.domain.App

import java.io.File

/**
 * Thumbnail of the current photo, its size bounded by maxDim; null passes through.
 */
internal suspend fun baseThumbnail(current: File, maxDim: Int): Bitmap? =
    App.get().photoStore.thumbnail(current, maxDim)
