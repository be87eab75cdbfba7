/*
 * Gets device positions from the platform LocationManager and turns coordinates into a Place
 * through Geocoder. lastFix reads cached positions without waiting. requestFix reuses that cache
 * when it is under a minute old, otherwise it waits for the first live update within a timeout.
 * updates streams positions until the collector stops. Each live path unregisters its listener
 * when it ends.
 */
package com.a42r.scooterparking.domain

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Live location fixes and reverse geocoding via the platform [Geocoder].
 * [updates] streams Fix values. Requires runtime location permission.
 */
class LocationProvider(private val context: Context) {

    /**
     * Keeps the newest cached location across enabled providers by time. For example, GPS at 1000
     * and network at 2000 yields the network one. A provider throwing SecurityException is
     * skipped, and a failure while listing returns what was found so far.
     */
    fun lastFix(): Fix? {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var best: Location? = null
        try {
            for (provider in lm.getProviders(true)) {
                val l = try {
                    lm.getLastKnownLocation(provider)
                } catch (_: SecurityException) {
                    null
                } ?: continue
                if (best == null || l.time > best.time) best = l
            }
        } catch (_: Exception) {
        }
        return best?.let { Fix(it.latitude, it.longitude, it.accuracy, it.time) }
    }

    /**
     * Return a usable fix quickly: reuse a recent cached fix if there is one, otherwise take the
     * next fresh update from the GPS/network providers, bounded by [timeoutMs]. Null if fine
     * location permission is missing or nothing arrives in time.
     */
    suspend fun requestFix(timeoutMs: Long = 8_000L): Fix? {
        val cached = lastFix()
        // A cached fix 45_000 ms old is reused, while one 61_000 ms old forces a fresh request.
        // The permission check below does not gate this path.
        if (cached != null && System.currentTimeMillis() - cached.timestamp < 60_000L) return cached
        return withTimeoutOrNull(timeoutMs) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
            ) return@withTimeoutOrNull null
            // Whichever provider reports first completes this, and the isCompleted check makes
            // later callbacks no-ops.
            val deferred = CompletableDeferred<Fix>()
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val listener = object : LocationListener {
                override fun onLocationChanged(loc: Location) {
                    if (!deferred.isCompleted)
                        deferred.complete(Fix(loc.latitude, loc.longitude, loc.accuracy, loc.time))
                }
            }
            try {
                // Listen on both providers and take the first fix to arrive.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener)
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0f, listener)
                deferred.await()
            } finally {
                // The listener is removed both on success and when the timeout cancels await, and
                // runCatching keeps a removal error from replacing the result.
                runCatching { lm.removeUpdates(listener) }
            }
        }
    }

    /**
     * Emits a Fix per update from each enabled GPS or network provider at a requested 1_000 ms
     * interval on the main looper. Coarse permission alone is enough to register.
     */
    fun updates(): Flow<Fix> = callbackFlow {
        val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val granted = fine || ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val listener = object : LocationListener {
            override fun onLocationChanged(loc: Location) {
                // When the location has no accuracy, the Fix gets null here; requestFix passes
                // accuracy through unchecked.
                val acc = if (loc.hasAccuracy()) loc.accuracy else null
                trySend(Fix(loc.latitude, loc.longitude, acc, loc.time))
            }

            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(provider: String?, status: Int, extras: android.os.Bundle?) {}

            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }
        // This stays false when permission is missing, both providers are disabled, or every
        // registration throws. The flow then ends without emitting.
        var registered = false
        if (granted) {
            for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                try {
                    if (lm.isProviderEnabled(provider)) {
                        lm.requestLocationUpdates(provider, 1_000L, 0f, listener, Looper.getMainLooper())
                        registered = true
                    }
                } catch (_: Exception) {}
            }
        }
        if (!registered) {
            // No provider could be registered; end the flow.
            close()
        }
        // Suspends until the collector cancels or close() ends the flow, then unregisters the
        // listener.
        awaitClose { runCatching { lm.removeUpdates(listener) } }
    }

    /**
     * Only the first geocoder result is used. With no result or an exception, the Place keeps the
     * values Place() gave it.
     */
    fun reverseGeocode(fix: Fix): Place {
        val place = Place()
        try {
            val addr = Geocoder(context, Locale.getDefault())
                .getFromLocation(fix.lat, fix.lng, 1)?.firstOrNull()
            if (addr != null) {
                place.road = addr.thoroughfare
                place.county = addr.subAdminArea
                // City falls back from locality to the sub-admin and then the admin area; county
                // takes the sub-admin area as it stands.
                place.city = addr.locality ?: addr.subAdminArea ?: addr.adminArea
                place.state = addr.adminArea
            }
        } catch (_: Exception) {
        }
        return place
    }
}
