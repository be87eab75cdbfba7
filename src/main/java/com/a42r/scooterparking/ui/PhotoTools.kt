package com.a42r.scooterparking.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.a42r.scooterparking.domain.NormBox
import com.a42r.scooterparking.domain.PhotoPrivacy
import com.a42r.scooterparking.domain.PrivacyFinding
import com.a42r.scooterparking.domain.RedactBox
import com.a42r.scooterparking.domain.UserRedaction
import java.io.File

/**
 * Remembers the shared photo-tools state (viewer, redaction editor, ID-region editor),
 * recreated whenever the inline-confirm controller changes.
 */
@Composable
fun rememberPhotoTools(): PhotoToolsState {
    val inlineConfirm = rememberInlineConfirm()
    // A new inline-confirm controller yields fresh state, dropping any open viewer or editor.
    return remember(inlineConfirm) { PhotoToolsState(inlineConfirm) }
}

/**
 * Renders whichever photo-tools dialog is currently open. The override, replace, ID-marking
 * and use-for-ID handlers are optional (null/`{ null }`); when one is absent the matching
 * action isn't wired into the viewer.
 */
@Composable
fun PhotoToolsHost(
    tools: PhotoToolsState,
    photos: List<File>,
    privacy: (File) -> PhotoPrivacy,
    onRemove: (File) -> Unit,
    onApplyRedaction: (File, UserRedaction, List<RedactBox>) -> Unit,
    onOverride: ((File, PrivacyFinding, Boolean) -> Unit)? = null,
    onReplace: ((File, Boolean) -> Unit)? = null,
    onMarkId: ((File, NormBox) -> Unit)? = null,
    idBox: (File) -> NormBox? = { null },
    onUseForId: ((File) -> Unit)? = null,
    isIdPhoto: (File) -> Boolean = remember(idBox) { { idBox(it) != null } },
) {
    // Each dialog reads its own nullable field, so more than one can render in the same pass; the
    // redaction editor comes last and draws on top.
    tools.viewing?.let { selected ->
        PhotoViewer(
            photos = photos,
            initialPhoto = selected,
            privacy = privacy,
            onEdit = { tools.editing = it },
            onRemove = { file ->
                val idx = photos.indexOf(file)
                tools.viewing = photos.getOrNull(idx + 1) ?: photos.getOrNull(idx - 1)
                onRemove(file)
            },
            onClose = { tools.viewing = null },
            onReplace = onReplace?.let { handler ->
                // Close the viewer before handing off to the replace handler.
                { file, frontFacing ->
                    tools.viewing = null
                    // The viewer is cleared first so the replace flow doesn't return to a viewer
                    // still holding the old file.
                    handler(file, frontFacing)
                }
            },
            setOverride = onOverride,
            onUseForId = when {
                // A use-for-ID handler takes the photo directly after closing the viewer.
                onUseForId != null -> ({ file: File -> tools.viewing = null; onUseForId(file) })
                // Otherwise, with an ID-marking handler, close the viewer and open the region editor.
                onMarkId != null -> ({ file: File -> tools.viewing = null; tools.markingId = file })
                else -> null
            },
            isIdPhoto = isIdPhoto,
            isPrimary = onUseForId != null,
        )
    }
    // ID-region editor; dropped when the photo is gone or the screen has no marking handler.
    tools.markingId?.let { photo ->
        val index = photos.indexOf(photo)
        // Clearing state during composition triggers a recomposition with the editor gone; a
        // removed photo or a screen without a marking handler never shows a stale editor.
        if (index < 0 || onMarkId == null) {
            tools.markingId = null
        } else {
            IdRegionEditor(
                file = photo,
                index = index,
                start = idBox(photo),
                onConfirm = { box ->
                    tools.markingId = null
                    onMarkId(photo, box)
                },
                onCancel = { tools.markingId = null },
            )
        }
    }
    // The editor is opened from the viewer, which stays open underneath unless something else
    // clears it.
    tools.editing?.let { selected ->
        val index = photos.indexOf(selected)
        // A photo removed while its editor was open leaves no valid index, so the editor closes
        // instead of opening on a stale file.
        if (index < 0) {
            tools.editing = null
        } else {
            // Overrides and redaction are passed out before closing; the owner updates the photo
            // list, and the editor reappears only if editing is set again.
            RedactionEditor(
                file = selected,
                index = index,
                privacy = privacy(selected),
                onApply = { redaction, overrides ->
                    onApplyRedaction(selected, redaction, overrides.orEmpty())
                    tools.editing = null
                },
                onCancel = { tools.editing = null },
            )
        }
    }
}
