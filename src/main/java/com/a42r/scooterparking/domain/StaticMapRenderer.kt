package com.a42r.scooterparking.domain

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Renders [StaticMap] plans by fetching OpenStreetMap raster tiles and
 * compositing them — with a red location pin, an accuracy circle, and
 * the OpenStreetMap attribution — into a single PNG bitmap.
 *
 * Tile fetching is best-effort and tightly bounded: all tiles fetch in
 * parallel, a total [TIMEOUT_MS] budget wraps the whole render, and any
 * tile that fails or times out makes [render] return null rather than a
 * partially-blank image.
 *
 * Outbound tile requests carry [USER_AGENT].
 */
class StaticMapRenderer(context: Context) {

    /**
     * The client is shared process-wide, so it only ever sees the application context and never
     * holds an Activity.
     */
    private val http: OkHttpClient = client(context.applicationContext)

    /**
     * Fetches all tiles concurrently and composites the image.
     * Returns null on any tile failure, any error, or if the total
     * budget expires.
     */
    suspend fun render(lat: Double, lng: Double, accuracyM: Float?): ByteArray? = runCatching {
        // Expiry of this budget cancels the in-flight fetches and makes the block yield null. The
        // outer runCatching turns any other exception into null as well, but a cancelled caller
        // stays cancelled.
        withTimeoutOrNull(TIMEOUT_MS) {
            val plan = StaticMap.plan(lat, lng, accuracyM)
            val bitmaps = coroutineScope {
                plan.tiles.map { placement ->
                    async(Dispatchers.IO) { placement to fetch(placement) }
                }.awaitAll()
            }
            // Any missing tile aborts the render; this returns null from the timeout block, so a
            // partially blank map is never drawn.
            if (bitmaps.any { it.second == null }) return@withTimeoutOrNull null
            withContext(Dispatchers.Default) {
                // The !! cannot fail because the check above has already returned when any tile
                // was null.
                draw(plan, bitmaps.map { it.first to it.second!! })
            }
        }
    }.onFailure { if (it is CancellationException) throw it }.getOrNull()

    /**
     * One tile over the network cache. Null on any failure or
     * unsuccessful response.
     */
    private fun fetch(t: StaticMap.TilePlacement): Bitmap? = runCatching {
        val request = Request.Builder()
            .url(StaticMap.tileUrl(t))
            .header("User-Agent", USER_AGENT)
            .build()
        // use closes the response body on every path, including when decoding fails.
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) null
            else response.body?.bytes()
                ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        }
    }.getOrNull()

    /** Composites tiles + pin + circle + attribution into PNG bytes. */
    private fun draw(plan: StaticMap.Plan, tiles: List<Pair<StaticMap.TilePlacement, Bitmap>>): ByteArray {
        val bmp = Bitmap.createBitmap(plan.width, plan.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        // Visible only where tiles do not cover the canvas.
        canvas.drawColor(Color.rgb(229, 227, 223)) // map-land fallback under tiles

        for ((p, tile) in tiles) {
            canvas.drawBitmap(tile, p.left.toFloat(), p.top.toFloat(), null)
        }

        val cx = plan.markerX
        val cy = plan.markerY

        // Accuracy circle — skipped when unknown or too small to draw.
        plan.accuracyPx?.takeIf { it >= 3f }?.let { r ->
            val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.argb(48, 25, 118, 210)
            }
            canvas.drawCircle(cx, cy, r, fill)
            val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = 2f
                color = Color.argb(200, 25, 118, 210)
            }
            canvas.drawCircle(cx, cy, r, ring)
        }

        // Red pin, tip anchored at the coordinate.
        val pin = Path().apply {
            moveTo(cx, cy)
            lineTo(cx - 10.400001f, cy - 20.800001f)
            // Arc centred at (cx, cy-26) with radius 13. It starts at 150° near the line's end
            // point and sweeps 240°, and close() draws the right edge back to the tip.
            arcTo(RectF(cx - 13f, cy - 39f, cx + 13f, cy - 13f), 150f, 240f)
            close()
        }
        val pinFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(211, 47, 47) }
        canvas.drawPath(pin, pinFill)
        val pinRing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 2f
            color = Color.WHITE
        }
        canvas.drawPath(pin, pinRing)
        // The white dot sits at the centre of the pin head's arc.
        canvas.drawCircle(cx, cy - 26f, 4.94f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
        })

        // Attribution strip in the bottom-right corner.
        val attr = StaticMap.ATTRIBUTION
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(51, 51, 51)
            textSize = 13f
        }
        val pad = 4f
        val textW = textPaint.measureText(attr)
        // The strip is 13 + 2·4 + 2 = 23 px tall and text width plus 8 px wide, flush with the
        // bottom-right corner.
        val strip = RectF(
            plan.width - textW - 2 * pad,
            plan.height - 13f - 2 * pad - 2f,
            plan.width.toFloat(),
            plan.height.toFloat(),
        )
        canvas.drawRect(strip, Paint().apply { color = Color.argb(200, 255, 255, 255) })
        // The text baseline is 4 + 3 = 7 px above the bottom edge, inside the strip.
        canvas.drawText(attr, strip.left + pad, plan.height - pad - 3f, textPaint)

        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
        // The bitmap is only used for encoding, so its pixels are freed right after compress.
        bmp.recycle()
        return out.toByteArray()
    }

    companion object {
        /** Hard cap for the whole render, tile fetches included. */
        const val TIMEOUT_MS = 5000L

        /**
         * 20 × 1024 × 1024 = 20,971,520 bytes.
         */
        private const val CACHE_BYTES = 20L * 1024 * 1024
        // Minimum time tiles are kept in the disk cache: one week.
        private const val MIN_CACHE_S = 604_800

        val USER_AGENT: String =
            "ScooterParkingCrimes/0.2.18 (Android; +https://parking-app.example; contact@parking-app.example)"

        @Volatile private var shared: OkHttpClient? = null

        // Process-wide client: osm-tiles responses are cached on disk
        // so repeated renders reuse stored tiles.
        private fun client(ctx: Context): OkHttpClient =
            shared ?: synchronized(this) {
                // This is a second check under the lock, so concurrent first callers build only
                // one client and one cache directory. @Volatile makes the published instance
                // visible to the unlocked read.
                shared ?: OkHttpClient.Builder()
                    .cache(Cache(File(ctx.cacheDir, "osm-tiles"), CACHE_BYTES))
                    .connectTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .callTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    // Successful responses with a shorter max-age get
                    // their caching headers rewritten so the disk cache
                    // keeps them for at least MIN_CACHE_S.
                    .addNetworkInterceptor { chain ->
                        val response = chain.proceed(chain.request())
                        // maxAgeSeconds is -1 when the response has no max-age, so tiles without
                        // one are also rewritten to the one-week lifetime.
                        val age = response.cacheControl.maxAgeSeconds
                        if (response.isSuccessful && age < MIN_CACHE_S) {
                            response.newBuilder()
                                .removeHeader("Pragma")
                                .header("Cache-Control", "public, max-age=$MIN_CACHE_S")
                                .build()
                        } else {
                            response
                        }
                    }
                    .build()
                    .also { shared = it }
            }
    }
}
