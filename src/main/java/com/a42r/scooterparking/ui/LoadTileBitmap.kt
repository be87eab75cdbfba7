package com.a42r.scooterparking.ui

import android.graphics.Bitmap

import com.a42r.scooterparking.domain.OsmTileCache

// ── Tile loader ───────────────────────────────────────────────────────────────

suspend fun loadTileBitmap(z: Int, x: Int, y: Int): Bitmap? =
    OsmTileCache.loadSync(z, x, y)
