package com.a42r.scooterparking.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.a42r.scooterparking.domain.PhotoPrivacy

/**
 * A photo tile's privacy status at its bottom-start corner: still to review, blurred, or kept as
 * is. Nothing shows for a photo with nothing flagged and no redaction of its own.
 */
@Composable
fun BoxScope.PrivacyThumbLabel(privacy: PhotoPrivacy) {
    val (text, background) = when {
        privacy.needsDecision -> "⚠ Review" to MaterialTheme.colorScheme.error
        privacy.willBlur -> "Blurred" to Color(0xCC000000)
        privacy.keptAsIs -> "Kept as is" to Color(0xCC000000)
        else -> return
    }
    Text(
        text,
        modifier = Modifier.align(Alignment.BottomStart)
            .fillMaxWidth()
            .background(background)
            .padding(horizontal = 4.dp, vertical = 1.dp),
        color = if (privacy.needsDecision) MaterialTheme.colorScheme.onError else Color.White,
        maxLines = 1,
        style = MaterialTheme.typography.labelSmall,
    )
}
