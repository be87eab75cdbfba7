package com.a42r.scooterparking.ui

import com.a42r.scooterparking.domain.SiteApi

// A site duplicate-check result for one device entry.
data class DuplicateMatch(
    val device: Int,
    val operator: String,
    val deviceId: String,
    val result: SiteApi.DuplicateResult,
)
