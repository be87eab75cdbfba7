package com.a42r.scooterparking.ui

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.a42r.scooterparking.domain.PhotoPrivacy
import com.a42r.scooterparking.ui.wizard.ReviewNextPhotoAction
import com.a42r.scooterparking.ui.wizard.SaveForLaterLabel
import java.io.File

/**
 * The in-app camera over the capture screen: a CameraX shutter that writes into the report's
 * folder, the shots taken so far, the shot coach's next shot, and the ways on ([choice]: analyse,
 * by hand, close), to the gallery, or to save for later.
 */
@Composable
fun CaptureScreen(
    vm: ReportViewModel,
    onPickFromGallery: () -> Unit,
    onSave: () -> Unit,
    choice: CaptureChoice,
) {
    val context = LocalContext.current
    val uiState = vm.state.collectAsState()
    val state = uiState.value
    val tools = rememberPhotoTools()
    val help = remember { mutableStateOf(false) }
    val reviewing = remember { mutableStateOf<File?>(null) }
    val imageCapture = remember { ImageCapture.Builder().build() }
    val preview = remember { Preview.Builder().build() }
    val lifecycleOwner = LocalLifecycleOwner.current
    // CameraX binds the preview and the shutter to the back camera while the layer shows; where no
    // camera can be bound, the error line says so.
    DisposableEffect(lifecycleOwner) {
        val provider = ProcessCameraProvider.getInstance(context)
        val main = ContextCompat.getMainExecutor(context)
        var bound: ProcessCameraProvider? = null
        provider.addListener({
            try {
                bound = provider.get().apply { bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageCapture) }
            } catch (e: Exception) {
                vm.setTransientError("No camera is available here.")
            }
        }, main)
        onDispose { provider.addListener({ bound?.unbind(preview, imageCapture) }, main) }
    }
    Column(Modifier.fillMaxSize().background(Color.Black)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = choice.onClose) { Icon(Icons.Filled.Close, "Close the camera", tint = Color.White) }
            Box(Modifier.weight(1f))
            TextButton(onClick = remember(help) { ShowHelpAction(help) }) { Text("Help") }
        }
        state.transientError?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp)) }
        if (help.value) {
            Surface(shape = MaterialTheme.shapes.small, modifier = Modifier.padding(horizontal = 16.dp)) {
                Column(Modifier.padding(12.dp)) {
                    Text("Take 2 or 3 shots: a wide one showing where it is and who it is in the way of, " +
                        "the scooter where it stands, and a close-up of its logo and ID sticker.")
                    HideHelpButton(help)
                }
            }
        }
        // The viewfinder area: the camera's preview, and over it the shot coach's next shot.
        Box(Modifier.weight(1f).fillMaxWidth().padding(16.dp), contentAlignment = Alignment.BottomCenter) {
            AndroidView({ PreviewView(it).also { view -> preview.setSurfaceProvider(view.surfaceProvider) } }, Modifier.matchParentSize())
            Text(
                state.shotCheck?.nextShot?.takeIf { it.isNotBlank() }?.let { "Next: $it" }
                    ?: "Shot ${state.photoFiles.size + 1}",
                color = Color.White,
            )
        }
        LazyRow(
            Modifier.inlineConfirmScope(tools.confirm).padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(state.photoFiles.size, key = ItemKeyAt(AbsolutePathOf, state.photoFiles)) { i -> CaptureItem(tools, uiState, vm, i) }
        }
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onPickFromGallery) { Icon(Icons.Filled.PhotoLibrary, "Choose from gallery", tint = Color.White) }
            // The shutter: CameraX writes the shot into the report's folder, stamped with the fix.
            Box(
                Modifier.size(72.dp).border(4.dp, Color.White, CircleShape).padding(8.dp)
                    .background(Color.White, CircleShape)
                    .clickable(onClickLabel = "Take photo") {
                        val file = vm.newCaptureFile()
                        imageCapture.takePicture(
                            ImageCapture.OutputFileOptions.Builder(file).build(),
                            ContextCompat.getMainExecutor(context),
                            PhotoSaveCallback(vm, file, vm.state.value.fix),
                        )
                    },
            )
            TextButton(onClick = onSave, enabled = !state.savingDraft) { remember(state) { SaveForLaterLabel(state) }(this) }
        }
        // Shots with faces or plates still undecided open one by one in the editor.
        if (state.photoFiles.any { state.privacy[it.absolutePath]?.needsDecision == true }) {
            TextButton(onClick = ReviewNextPhotoAction(state.photoFiles, state, reviewing)) { Text("Review faces and plates") }
        }
        reviewing.value?.let { f -> LaunchedEffect(f) { tools.edit(f); reviewing.value = null } }
        choice.aiReason?.let { Text(it, color = Color.White, modifier = Modifier.padding(horizontal = 16.dp)) }
        Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedButton(onClick = choice.onManual, modifier = Modifier.weight(1f).heightIn(min = 56.dp)) { Text("By hand") }
            Button(
                onClick = choice.onAnalyse, enabled = choice.analyseEnabled,
                modifier = Modifier.weight(1f).heightIn(min = 56.dp),
            ) { Text(choice.analyseLabel) }
        }
    }
    PhotoToolsHost(
        tools = tools,
        photos = state.photoFiles,
        privacy = { state.privacy[it.absolutePath] ?: PhotoPrivacy() },
        onRemove = { vm.removePhoto(it) },
        onApplyRedaction = { f, redaction, overrides -> vm.applyRedaction(f, redaction, overrides) },
    )
}
