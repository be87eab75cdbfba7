package com.a42r.scooterparking.domain

import android.location.Address
import android.location.Geocoder
import android.os.Build
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Forward address search for the location picker through the platform [Geocoder]: [search] lists
 * the places matching typed text, [resolve] turns the chosen one into a point and its [Place].
 */
class PlacesClient(val geocoder: Geocoder) {

    /** One search hit: [main] is its first line, [secondary] the rest of the address. */
    data class Suggestion(
        val main: String,
        val secondary: String,
        val lat: Double,
        val lng: Double,
        val place: Place,
    )

    /** A chosen place: where it is, its address on one line, and the address parts. */
    data class Picked(
        val lat: Double,
        val lng: Double,
        val formatted: String,
        val place: Place,
    )

    /** Whether the results come from Google Places, whose terms ask for an attribution line. */
    val usesGoogle: Boolean = false

    /**
     * Up to [MAX_RESULTS] places matching [query], the nearest to [near] first when it is known.
     * [session] ties a search to its [resolve]; the platform geocoder has no use for it.
     * Throws [IOException] when the geocoder fails.
     */
    suspend fun search(query: String, session: String, near: Fix?): List<Suggestion> {
        // The whole lookup runs on IO because the call before API 33 blocks.
        val found = withContext(Dispatchers.IO) { lookUp(query.trim()) }
        // A hit without both coordinates can't be placed or sorted, so it is dropped. The list may
        // come back empty.
        val hits = found.filter { it.hasLatitude() && it.hasLongitude() }.map(::suggestionOf)
        // sortedBy is stable, so hits at equal distances keep the geocoder's order.
        return if (near == null) hits else hits.sortedBy { squaredDistance(it, near) }
    }

    /** The picked [suggestion] as a point and an address; the search already resolved it. */
    suspend fun resolve(suggestion: Suggestion, session: String): Picked = Picked(
        lat = suggestion.lat,
        lng = suggestion.lng,
        formatted = listOf(suggestion.main, suggestion.secondary).filter { it.isNotBlank() }.joinToString(", "),
        place = suggestion.place,
    )

    // From API 33 the geocoder answers through a listener; the blocking call is deprecated there.
    private suspend fun lookUp(query: String): List<Address> =
        if (Build.VERSION.SDK_INT >= 33) {
            // The listener resumes once, with the hits or an IOException. If the coroutine was
            // cancelled first, a late reply is ignored.
            suspendCancellableCoroutine { cont ->
                geocoder.getFromLocationName(query, MAX_RESULTS, object : Geocoder.GeocodeListener {
                    // The hits are copied so the caller never holds the listener's mutable list.
                    override fun onGeocode(addresses: MutableList<Address>) = cont.resume(addresses.toList())
                    override fun onError(errorMessage: String?) =
                        cont.resumeWithException(IOException(errorMessage ?: "The address search failed."))
                })
            }
        } else {
            // The old call may return null, and that becomes an empty list.
            @Suppress("DEPRECATION")
            geocoder.getFromLocationName(query, MAX_RESULTS).orEmpty()
        }

    private fun suggestionOf(a: Address): Suggestion {
        // The first address line holds the whole address; its first part names the place.
        val line = a.getAddressLine(0)?.takeIf { it.isNotBlank() }
        // "Central Station, 1 Main St, Springfield" gives main "Central Station". With no address
        // line, the feature name is used, then the road.
        val main = line?.substringBefore(", ") ?: a.featureName ?: a.thoroughfare.orEmpty()
        // A line with no ", " gives an empty secondary. Only a missing line falls back to locality
        // and admin area.
        val secondary = line?.substringAfter(", ", "")
            ?: listOfNotNull(a.locality, a.adminArea).joinToString(", ")
        // The same parts as LocationProvider.reverseGeocode fills in.
        val place = Place(
            road = a.thoroughfare,
            city = a.locality ?: a.subAdminArea ?: a.adminArea,
            state = a.adminArea,
            county = a.subAdminArea,
        )
        return Suggestion(main, secondary, a.latitude, a.longitude, place)
    }

    // Ordering only, so plain degrees do.
    private fun squaredDistance(s: Suggestion, f: Fix): Double =
        (s.lat - f.lat) * (s.lat - f.lat) + (s.lng - f.lng) * (s.lng - f.lng)

    companion object {
        // The geocoder returns at most this many. The distance sort only reorders them, so a
        // nearer match ranked sixth is never shown.
        const val MAX_RESULTS = 5
    }
}
