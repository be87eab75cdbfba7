/*
 * Turns a location fix into a place through the app's reverse geocoder.
 */
package com.a42r.scooterparking.ui

import com.a42r.scooterparking.domain.Fix
import com.a42r.scooterparking.domain.Place

private suspend fun lookUpAddressPlace(
    model: ReportViewModel,
    fix: Fix,
): Place? = model.app.location.reverseGeocode(fix)
