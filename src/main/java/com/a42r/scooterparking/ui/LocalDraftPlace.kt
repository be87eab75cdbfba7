/*
 * Reverse-geocodes a location fix into a Place for a local draft.
 */
package com.a42r.scooterparking.ui

import com.a42r.scooterparking.domain.Fix
import com.a42r.scooterparking.domain.Place

internal suspend fun ReportViewModel.localDraftPlace(fix: Fix): Place =
    app.location.reverseGeocode(fix)
