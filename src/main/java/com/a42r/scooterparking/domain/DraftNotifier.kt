/*
 * Posts and clears the notification that tells the user a draft report is ready to finish.
 * notifyReady checks canNotify, then ensureChannel, builds the text from the report and optional
 * analysis, attaches the tap intent from openDraftIntent and posts under the report id. All draft
 * notifications share one group, and a summary under a fixed id is added once more than one is
 * active. cancel clears the per-draft notification by the same report id.
 */
package com.a42r.scooterparking.domain

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.a42r.scooterparking.MainActivity
import com.a42r.scooterparking.R
import com.a42r.scooterparking.data.Report

object DraftNotifier {
    private const val CHANNEL = "ai_drafts"
    private const val GROUP = "spc_ai_drafts"
    /**
     * A fixed id, so each later summary replaces the earlier one rather than stacking.
     */
    private const val SUMMARY_ID = 41000

    /** Create the channel idempotently, at default importance. */
    fun ensureChannel(context: Context) {
        val mgr = context.getSystemService(NotificationManager::class.java) ?: return
        if (mgr.getNotificationChannel(CHANNEL) != null) return
        mgr.createNotificationChannel(
            NotificationChannel(CHANNEL, "AI drafts", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "When photos saved as a draft have been analysed and the report is ready to finish"
            },
        )
    }

    /** Notifications enabled and, on API 33+, the runtime permission granted. */
    fun canNotify(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < 33 ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED)

    /** Tap target: MainActivity opens exactly this draft. */
    fun openDraftIntent(context: Context, reportId: Long): PendingIntent {
        // SINGLE_TOP lets a running MainActivity receive the draft id instead of starting another
        // copy; NEW_TASK allows launching from outside an activity.
        val intent = Intent(context, MainActivity::class.java)
            .putExtra(AiDrafts.EXTRA_OPEN_DRAFT, reportId)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        // Using the report id as request code keeps each draft's PendingIntent separate, while
        // UPDATE_CURRENT refreshes the extras when the same draft is notified again.
        return PendingIntent.getActivity(
            context, reportId.toInt(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * Post "draft ready — tap to finish". No-op when notifications are off.
     */
    fun notifyReady(context: Context, d: Report, analysis: Analysis?, analysed: Boolean, fallbackModel: String?) {
        if (!canNotify(context)) return
        // The channel has to exist before posting on Android 8+.
        ensureChannel(context)
        // Brand "B" with deviceId "7" gives "B 7" and a title of "Photos analysed: B 7"; with both
        // null the joined string is empty, becomes null, and the title is just "Photos analysed".
        val brandModel = listOfNotNull(analysis?.brand, analysis?.deviceId).joinToString(" ").takeIf { it.isNotBlank() }
        val title = if (analysed) "Photos analysed${brandModel?.let { ": $it" } ?: ""}"
        else "AI couldn't analyse your draft"
        val body = if (analysed)
            "Tap to finish report ${d.ref}${if (fallbackModel != null) " (analysed by $fallbackModel)" else ""}"
        else "Your photos and location are saved — tap to finish ${d.ref} yourself."
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_ai_draft)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(openDraftIntent(context, d.id))
            .setAutoCancel(true)
            .setGroup(GROUP)
            .build()
        val nm = NotificationManagerCompat.from(context)
        try {
            // Posting again for the same report replaces its earlier notification instead of
            // adding another.
            nm.notify(d.id.toInt(), notification)
            // Add a group summary once two or more drafts are showing.
            val active = nm.activeNotifications.filter { it.notification.group == GROUP && it.id != SUMMARY_ID }
            // The summary is filtered out, so a count above one means at least two draft
            // notifications, including the one just posted.
            if (active.size > 1) {
                nm.notify(
                    SUMMARY_ID,
                    NotificationCompat.Builder(context, CHANNEL)
                        .setSmallIcon(R.drawable.ic_stat_ai_draft)
                        .setContentTitle("Drafts ready to finish")
                        .setGroup(GROUP)
                        .setGroupSummary(true)
                        .setAutoCancel(true)
                        .build(),
                )
            }
        } catch (_: SecurityException) {
            // Permission revoked between check and post — ignore.
        }
    }

    fun cancel(context: Context, reportId: Long) {
        // Only the draft's own notification is removed; any group summary is left in place.
        NotificationManagerCompat.from(context).cancel(reportId.toInt())
    }
}
