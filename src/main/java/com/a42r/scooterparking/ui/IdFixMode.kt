package com.a42r.scooterparking.ui

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.a42r.scooterparking.domain.IdRead
import com.a42r.scooterparking.domain.NormBox
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Full-screen fix of the vehicle ID, starting on [photo] (the strip switches to another photo).
 * The user marks the ID with a box, has the AI find it or read the box, corrects what it read and
 * saves it, or marks the ID unreadable. [unavailableReason] says why the AI can't read a photo
 * (null when it can); [onBack] closes the fix.
 */
@Composable
fun IdFixMode(
    vm: ReportViewModel,
    state: ReportViewModel.UiState,
    photo: File,
    unavailableReason: (File) -> String?,
    onBack: () -> Unit,
) {
    // Remembered without a key, so once open the sheet stays on the photo picked in the strip even
    // if a different [photo] is passed in; a null falls back to [photo].
    val photoState = remember { mutableStateOf<File?>(photo) }
    val current = photoState.value ?: photo
    val path = current.absolutePath
    // Paths are compared as strings, so the ID photo must be stored as this file's absolute path.
    val isIdPhoto = path == state.idPhoto
    // The sheet's own copies of the box and the ID, seeded from what the report already has.
    val boxState = remember(current) { mutableStateOf<NormBox?>(state.idBoxes[path] ?: state.idBox?.takeIf { isIdPhoto }) }
    // A blank device ID seeds null, so the sheet shows "No ID yet" and Save stays disabled. These
    // three states reset whenever another photo is picked.
    val readValue = remember(current) { mutableStateOf(state.deviceId.takeIf { isIdPhoto && it.isNotBlank() }) }
    val editing = remember(current) { mutableStateOf(false) }
    val result = state.idFixResult
    val read = (result as? IdRead.Read)?.result
    // What the AI found lands in the sheet, where the user can still change it.
    LaunchedEffect(state.idFixBox) { state.idFixBox?.let { boxState.value = it } }
    // A Read already held in state when the sheet opens replaces the seeded ID. Switching photos
    // does not rerun this effect, because the key is unchanged.
    LaunchedEffect(result) { read?.let { readValue.value = it.id } }
    // The image is null until the decode finishes off the main thread, and it is decoded again for
    // each photo picked.
    val idFixBase = produceState<Bitmap?>(null, current) {
        value = withContext(Dispatchers.IO) { baseThumbnail(current, 1600) }
    }
    val reason = unavailableReason(current)
    val busy = state.idFixBusy

    // A tap outside does nothing; back still goes through onBack. Insets are handled by the
    // padding below, not by the window.
    Dialog(
        onDismissRequest = onBack,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        FullScreenDialogWindow()
        Column(
            Modifier
                .fillMaxSize()
                .background(Color.Black)
                .windowInsetsPadding(WindowInsets.systemBars),
        ) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.Filled.Close, "Close", tint = Color.White) }
                // indexOf gives -1 for a file not in the list, which shows as "photo 0".
                Text(
                    "Vehicle ID on photo ${state.photoFiles.indexOf(current) + 1}",
                    style = MaterialTheme.typography.titleMedium,
                    color = Color.White,
                    modifier = Modifier.weight(1f),
                )
            }
            // The strip appears only when there is another photo to switch to.
            if (state.photoFiles.size > 1) {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    content = PhotoStrip(state.photoFiles, current, busy, vm, photoState, state),
                )
            }
            // Weight 1f gives the box canvas all the height left between the header and the bottom
            // panel.
            BoxWithConstraints(
                Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) { BoxCanvasContent(busy, boxState, idFixBase)(this) }
            Surface(color = MaterialTheme.colorScheme.surface) {
                Column(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    if (reason != null) {
                        Text(reason, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    } else {
                        Text(
                            "Drag a box around the ID and let the AI read it, or type the ID yourself.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Both AI actions are off while a request runs or the photo can't be read,
                        // so only one request is in flight at a time.
                        OutlinedButton(
                            onClick = FixIdFindAction(vm, current, readValue),
                            enabled = reason == null && !busy,
                            modifier = Modifier.weight(1f),
                        ) { Text("Find the ID") }
                        OutlinedButton(
                            onClick = FixIdReadAction(vm, current, readValue, boxState),
                            enabled = reason == null && !busy,
                            modifier = Modifier.weight(1f),
                        ) { Text("Read the box") }
                    }
                    when {
                        // Busy is tested first, so a result kept from an earlier request is hidden
                        // while a new one runs. A Read result, or no result, shows nothing here.
                        busy -> Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                            Spacer(Modifier.width(10.dp))
                            Text("The AI is reading the photo…")
                        }
                        result is IdRead.NotRead -> Text(
                            "The AI couldn't read an ID there — mark a tighter box, or type the ID.",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        result is IdRead.Failed -> Text(
                            "The AI couldn't read it right now (${result.failure.summary}) — type the ID yourself.",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    if (editing.value) {
                        OutlinedTextField(
                            value = readValue.value.orEmpty(),
                            onValueChange = ReadValueChanged(readValue),
                            label = { Text("Vehicle ID") },
                            supportingText = { ReadHintText(read, state)() },
                            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    } else {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(readValue.value ?: "No ID yet", style = MaterialTheme.typography.titleLarge)
                                ReadHintText(read, state)()
                            }
                            TextButton(onClick = StartEditingAction(editing)) {
                                Text(if (readValue.value == null) "Type it" else "Correct it")
                            }
                        }
                    }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
                        TextButton(onClick = MarkUnreadableAction(vm, onBack, editing)) { Text("ID not readable") }
                        // Save needs a non-blank ID and no request running. Marking the ID
                        // unreadable stays possible while busy.
                        Button(
                            onClick = SaveFixedIdAction(vm, current, onBack, editing, boxState, readValue),
                            enabled = !busy && !readValue.value.isNullOrBlank(),
                        ) { Text("Save") }
                    }
                }
            }
        }
    }
}
