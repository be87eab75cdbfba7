/*
 * Renders the cloud sync screen's two privacy paragraphs in small body text, filling in the
 * website's host from the CloudApi it is given. The first paragraph covers what is uploaded while
 * recording is on, and the second covers what becomes public.
 */
package com.a42r.scooterparking.cloud

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class SectionDescription(
    private val api: CloudApi
) {
    @Composable
    operator fun invoke(
        columnScope: ColumnScope
    ) {
        Text(
            "Reports are always emailed by you, from your own account, straight away. " +
                "With “Record my reports on the website” on (signed in), a record of each " +
                "report you send from then on is uploaded to " +
                "${api.baseUrl.removePrefix("https://")} for your history, the map and the " +
                "stats: location and address, operator, device number, problems, notes, the " +
                "recipient and email text (including any contact details you chose to " +
                "include), and downsampled photos as they were sent (blurred where you " +
                "chose, max 1280 px, photo metadata removed). Later status changes are " +
                "recorded too. The website never emails the operator about these — you " +
                "already did — and unblurred originals never leave this phone.",
            style = MaterialTheme.typography.bodySmall
        )
        // This is a separate Text, so the summary of public data reads as its own paragraph.
        Text(
            "Public on the website: the scooter's location, operator, device number, " +
                "problems, photos and date. Never your notes, the email text, or who you " +
                "are — the leaderboard shows a display name only if you opt in below. " +
                "You can delete your cloud data at any time.",
            style = MaterialTheme.typography.bodySmall
        )
    }
}
