package com.a42r.scooterparking.ui.wizard

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.a42r.scooterparking.domain.App
import com.a42r.scooterparking.ui.ReportViewModel
import com.a42r.scooterparking.ui.rememberGalleryPicker
import java.io.File

/** The save-for-later action with the (API 33+) notification check riding on it. */
@Composable
private fun rememberSaveForLater(model: ReportViewModel): () -> Unit {
    val context = LocalContext.current
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // The grant result is ignored, so the draft is saved whether or not the user allows
        // notifications.
        model.saveLaterDraft()
    }
    return {
        val prefs = App.get().securePrefs
        // Below API 33 notifications need no runtime permission, so the draft is saved directly.
        val needAsk = Build.VERSION.SDK_INT >= 33 &&
            !prefs.askedNotificationPermission &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        if (needAsk) {
            // The flag is set before launching, so the prompt appears at most once, and later taps
            // save straight away even if it was denied.
            prefs.askedNotificationPermission = true
            ask.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            model.saveLaterDraft()
        }
    }
}

/**
 * Adds photos to the report from the camera or the gallery.
 */
@Composable
fun rememberPhotoAdders(vm: ReportViewModel): PhotoAdders {
    val context = LocalContext.current
    // Closing the picker without a pick cancels any pending replace.
    val openGallery = rememberGalleryPicker(
        onEnforcementClose = { vm.cancelReplace() },
        onImages = { uris -> vm.addPickedImages(uris) },
    )
    // The temp file a pending camera capture writes into.
    val captureFile = remember { mutableStateOf<File?>(null) }
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) {
            captureFile.value?.let { vm.addCameraPhotoResult(it) }
        } else {
            // A cancelled capture drops any pending replace, as closing the gallery does.
            vm.cancelReplace()
        }
        // Cleared after every result, so a later capture never reuses this file.
        captureFile.value = null
    }
    return remember(vm) {
        PhotoAdders(
            addFromCamera = {
                try {
                    val file = vm.newCaptureFile()
                    // The result callback only gets a success flag, so the target file is kept
                    // here for it to read.
                    captureFile.value = file
                    // The authority must match a FileProvider declared as packageName plus
                    // ".files"; otherwise this throws and the error below is shown.
                    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
                    takePicture.launch(uri)
                } catch (e: Exception) {
                    vm.setTransientError("Camera problem: ${e.message}")
                }
            },
            addFromGallery = { openGallery() },
        )
    }
}

/** Standard scrolling, padded container shared by every step. */
@Composable
fun StepColumn(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}
