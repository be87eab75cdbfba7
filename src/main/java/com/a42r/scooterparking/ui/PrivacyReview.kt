package com.a42r.scooterparking.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.a42r.scooterparking.domain.PhotoPrivacy
import com.a42r.scooterparking.domain.Privacy
import com.a42r.scooterparking.domain.PrivacyChoice
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The prompt for one photo with findings: the photo as it would be blurred (or, switched, the
 * original), then Blur or Keep as is. Dismissing the prompt also blurs, so a raw photo is never
 * sent without a decision to keep it.
 */
@Composable
fun PrivacyReview(file: File, index: Int, privacy: PhotoPrivacy, onChoose: (PrivacyChoice) -> Unit) {
    val showOriginal = remember(file) { mutableStateOf(false) }
    val preview by produceState<Bitmap?>(null, file, privacy, showOriginal.value) {
        value = withContext(Dispatchers.IO) { privacyReviewPreview(privacy, file, showOriginal) }
    }
    AlertDialog(
        onDismissRequest = PrivacyReviewDismissBlur(onChoose),
        title = { Text("Photo ${index + 1} shows ${Privacy.describe(privacy.findings)}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                preview?.let {
                    Image(
                        it.asImageBitmap(),
                        if (showOriginal.value) "Photo ${index + 1} as taken" else "Photo ${index + 1} blurred",
                        Modifier.fillMaxWidth().heightIn(max = 280.dp),
                        contentScale = ContentScale.Fit,
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Show original", Modifier.weight(1f))
                    Switch(
                        checked = showOriginal.value,
                        onCheckedChange = PrivacyReviewShowOriginalToggle(showOriginal),
                        modifier = Modifier.semantics { contentDescription = "Show original" },
                    )
                }
                Text(
                    "Blur it before it's sent, or keep it as is if nobody can be recognised.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
        confirmButton = { Button(onClick = PrivacyReviewChooseBlur(onChoose)) { Text("Blur") } },
        dismissButton = { TextButton(onClick = PrivacyReviewChooseKeep(onChoose)) { Text("Keep as is") } },
    )
}
