package com.a42r.scooterparking.ui

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

/** Returns a launcher for the system image picker. On API 29+, if
 * ACCESS_MEDIA_LOCATION is not yet granted, it is requested first and the picker
 * opens once the request returns, whether granted or not. Below 29 the picker
 * opens directly. onCancel fires when the picker returns no images; otherwise
 * onPicked receives the picked uris. */
@Composable
fun rememberGalleryPicker(onCancel: () -> Unit = {}, onPicked: (List<Uri>) -> Unit): () -> Unit {
    val ctx = LocalContext.current
    // Both launchers must be registered during composition, so they are created here and only
    // launched from the returned lambda.
    val picker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris ->
        if (uris.isNotEmpty()) onPicked(uris) else onCancel()
    }
    // The result is ignored: the picker opens whether the permission was granted or denied, so a
    // denial never blocks picking.
    val mediaLocation = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { picker.launch(arrayOf("image/*")) }
    return {
        // ACCESS_MEDIA_LOCATION exists only from API 29, so the check is skipped below that and
        // the picker opens at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_MEDIA_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            mediaLocation.launch(Manifest.permission.ACCESS_MEDIA_LOCATION)
        } else {
            picker.launch(arrayOf("image/*"))
        }
    }
}
