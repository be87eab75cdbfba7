/*
 * Shows the report's photos as a horizontally scrolling lazy row of thumbnails, followed by a last
 * item with camera and gallery buttons. Removal goes through one inline confirm controller shared
 * by the whole row. menuFor holds the file whose dropdown is open, so at most one menu shows at a
 * time. Replacing a photo, fixing its ID and adding new ones are passed up through the callbacks;
 * the photo toggles and removal call the view model directly.
 */
package com.a42r.scooterparking.ui.wizard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.a42r.scooterparking.domain.PhotoPrivacy
import com.a42r.scooterparking.ui.NoAiPick
import com.a42r.scooterparking.ui.NoIdPhoto
import com.a42r.scooterparking.ui.PhotoPathAt
import com.a42r.scooterparking.ui.PhotoStripOpenAction
import com.a42r.scooterparking.ui.PhotoStripRemoveAction
import com.a42r.scooterparking.ui.RemovableThumb
import com.a42r.scooterparking.ui.RemovableThumbContent
import com.a42r.scooterparking.ui.ReportViewModel
import com.a42r.scooterparking.ui.inlineConfirmScope
import com.a42r.scooterparking.ui.rememberInlineConfirm
import com.a42r.scooterparking.ui.setPhotoIncluded
import java.io.File

/**
 * The report's photos in one row, each with its include switch and its privacy, blur and ID
 * marks. A tap offers replacing the photo or fixing the vehicle ID on it; the X removes it after
 * a second tap; the row ends with the two sources to add more.
 */
@Composable
fun WizardPhotoStrip(
    vm: ReportViewModel,
    state: ReportViewModel.UiState,
    onOpen: (PhotoSource) -> Unit,
    onReplace: (File, PhotoSource) -> Unit,
    onFixId: (File) -> Unit,
) {
    // A single controller for the row is attached to the LazyRow through inlineConfirmScope and
    // given to every thumbnail.
    val confirm = rememberInlineConfirm()
    val files = state.photoFiles
    // null means no menu is open. A tap on a thumbnail stores that file, and every menu action or
    // dismissal clears it again.
    var menuFor by remember { mutableStateOf<File?>(null) }
    // When state.idPhoto is set, a file matches if its absolute path equals it; otherwise
    // NoIdPhoto is used.
    val idPhoto: (File) -> Boolean = state.idPhoto?.let { p -> { f: File -> f.absolutePath == p } } ?: NoIdPhoto
    LazyRow(Modifier.inlineConfirmScope(confirm), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The index i also numbers the photos for the user, starting from 1: the first file is
        // called "photo 1".
        items(files.size, key = PhotoPathAt(files)) { i ->
            val f = files[i]
            Box {
                // The thumbnail is identified to the confirm controller by its absolute path. A
                // tap opens this photo's menu, and the X goes to vm.removePhoto.
                RemovableThumb(
                    key = f.absolutePath,
                    what = "photo ${i + 1}",
                    controller = confirm,
                    onRemove = PhotoStripRemoveAction({ vm.removePhoto(it) }, f),
                    thumbModifier = Modifier.size(96.dp).clickable(onClick = PhotoStripOpenAction({ menuFor = it }, f)),
                ) {
                    // Each flag is looked up by the file's absolute path. When the privacy map has
                    // no entry for this photo, a fresh default PhotoPrivacy() is used.
                    RemovableThumbContent(
                        file = f,
                        index = i,
                        included = { it in state.includedPhotos },
                        blurFailed = f.absolutePath in state.redactionFailed,
                        aiPick = NoAiPick,
                        privacy = state.privacy[f.absolutePath] ?: PhotoPrivacy(),
                        idPhoto = idPhoto,
                        onToggleInclude = { file, include -> vm.setPhotoIncluded(file, include) },
                    )
                }
                // The menu is expanded only for the file held in menuFor. Each item closes the
                // menu before calling its callback, so it does not stay open behind what the
                // callback opens.
                DropdownMenu(expanded = menuFor == f, onDismissRequest = { menuFor = null }) {
                    DropdownMenuItem(text = { Text("Replace with a new photo") }, onClick = { menuFor = null; onReplace(f, PhotoSource.CAMERA) })
                    DropdownMenuItem(text = { Text("Replace from the gallery") }, onClick = { menuFor = null; onReplace(f, PhotoSource.GALLERY) })
                    DropdownMenuItem(text = { Text("Fix the vehicle ID on it") }, onClick = { menuFor = null; onFixId(f) })
                }
            }
        }
        // This item always follows the photos, so with no photos the row shows only the two add
        // buttons.
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // These buttons only pass the chosen source to onOpen.
                FilledTonalIconButton(onClick = { onOpen(PhotoSource.CAMERA) }) {
                    Icon(Icons.Filled.PhotoCamera, contentDescription = "Take photo")
                }
                FilledTonalIconButton(onClick = { onOpen(PhotoSource.GALLERY) }) {
                    Icon(Icons.Filled.PhotoLibrary, contentDescription = "Add from gallery")
                }
            }
        }
    }
}
