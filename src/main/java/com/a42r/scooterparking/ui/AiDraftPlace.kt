/*
 * Reverse-geocodes the chosen draft location by wrapping its latitude and longitude in a Fix.
 */
package com.a42r.scooterparking.ui

import com.a42r.scooterparking.domain.DraftLocation
import com.a42r.scooterparking.domain.Fix
import com.a42r.scooterparking.domain.Place

internal suspend fun ReportViewModel.aiDraftPlace(chosen: DraftLocation): Place =
    app.location.reverseGeocode(Fix(chosen.lat, chosen.lng))
