/*
 * Asks the server whether the reported devices were already reported near the current fix. Each
 * hit becomes a DuplicateMatch carrying the draft's index.
 */
package com.a42r.scooterparking.ui

import com.a42r.scooterparking.domain.DeviceDraft
import com.a42r.scooterparking.domain.SiteApi

/** Server duplicate check across every named device. */
internal suspend fun duplicateMatchesCheck(
    state: ReportViewModel.UiState,
    devices: List<IndexedValue<DeviceDraft>>,
    token: String,
): List<DuplicateMatch> {
    val api = SiteApi()
    val fix = state.fix
    if (state.multiDevice) {
        // Blank ids are skipped. With drafts 0, 1 and 2 where draft 1 is blank, the second result
        // maps back to index 2.
        val named = devices.filter { it.value.deviceId.isNotBlank() }
        // A null response yields no matches.
        val results = api.duplicates(named.map { it.value.operator to it.value.deviceId }, fix?.lat, fix?.lng, token)
            ?: emptyList()
        // Results line up with the named devices by position.
        return named.mapIndexedNotNull { i, (index, draft) ->
            val d = results.getOrNull(i)?.takeIf { it.sameDevice } ?: return@mapIndexedNotNull null
            DuplicateMatch(index, draft.operator, draft.deviceId, d)
        }
    }
    // The single-device path checks only the first draft, reports it at index 0, and keys on
    // possibleDuplicate rather than sameDevice.
    val (_, draft) = devices.first()
    val d = api.duplicate(draft.operator, draft.deviceId, fix?.lat, fix?.lng, token)
        ?.takeIf { it.possibleDuplicate }
    return listOfNotNull(d?.let { DuplicateMatch(0, draft.operator, draft.deviceId, it) })
}
