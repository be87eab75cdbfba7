package com.a42r.scooterparking.ui

/** First of the picker map's buttons: one zoom level in. */
internal typealias PickerZoomIn = ZoomInAction

/** Second of the picker map's buttons: one zoom level out. */
internal typealias PickerZoomOut = ZoomOutAction
