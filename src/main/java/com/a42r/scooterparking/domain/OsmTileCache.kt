package com.a42r.scooterparking.domain

import com.a42r.scooterparking.BuildConfig
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.net.HttpURLConnection
import java.net.URL

/**
 * In-process LRU cache for OSM tiles. Avoids re-fetching tiles that have
 * already loaded. Not persisted across launches — in-memory only.
 */
object OsmTileCache {
    private const val MAX = 64

    private val cache = object : LruCache<String, Bitmap>(MAX) {
        // Every tile counts as 1, so MAX limits the number of tiles (64), not bytes.
        override fun sizeOf(key: String, value: Bitmap): Int = 1
    }

    fun get(z: Int, x: Int, y: Int): Bitmap? = cache.get(key(z, x, y))

    fun put(z: Int, x: Int, y: Int, bmp: Bitmap) { cache.put(key(z, x, y), bmp) }

    /**
     * z/x/y keys stay unambiguous because "/" separates the numbers.
     */
    private fun key(z: Int, x: Int, y: Int) = "$z/$x/$y"

    /**
     * Synchronously fetch an OSM tile, returning a cached result if present.
     * Network errors return null.
     * **Must not be called on the main thread.**
     */
    fun loadSync(z: Int, x: Int, y: Int): Bitmap? {
        get(z, x, y)?.let { return it }
        val url = "${BuildConfig.TILE_BASE_URL}/$z/$x/$y.png"
        return try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8_000
                readTimeout = 8_000
                // OpenStreetMap's tile servers reject requests without an identifying User-Agent.
                setRequestProperty("User-Agent", "ScooterParkingCrimes/0.1 (dev-prototype)")
            }
            try {
                // Any status other than 200, including redirects or 304, is treated as no tile and
                // not cached.
                if (conn.responseCode != 200) return null
                // A body that does not decode yields null and is not cached, so the next call
                // fetches again.
                val bmp = conn.inputStream.use { BitmapFactory.decodeStream(it) }
                if (bmp != null) put(z, x, y, bmp)
                bmp
            } finally {
                // The stream is closed and the connection dropped on every path, errors included.
                conn.disconnect()
            }
        } catch (_: Exception) {
            null
        }
    }
}
