/*
 * Keeps one low-importance notification in step with the stored drafts whose snapshot kind is
 * SAVED_LATER. refreshAsync hands the work to a shared IO scope, using the application context.
 * refresh then reads every draft and either cancels the notification or posts it again under one
 * fixed id, so each call updates the same entry.
 */
package com.a42r.scooterparking.domain

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.a42r.scooterparking.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The standing "saved for later" reminder: one notification while reports the user saved to
 * finish later are waiting, removed when none are left. Tapping it opens the newest one.
 */
object SavedLaterNotifier {
    private const val CHANNEL = "saved_later"
    private const val NOTIFICATION_ID = 42000
    /**
     * The SupervisorJob keeps one failed refresh from cancelling the scope, so later refreshes can
     * still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun refreshAsync(context: Context) {
        val ctx = context.applicationContext
        // runCatching drops any exception from the refresh, so a caller never sees a failure from
        // it.
        scope.launch { runCatching { refresh(ctx) } }
    }

    suspend fun refresh(context: Context) {
        // A draft whose JSON does not parse gives a null kind and is left out of the count.
        val waiting = App.init(context).db.drafts()
            .filter { DraftSnapshot.fromJson(it.draftJson)?.kind == DraftKind.SAVED_LATER }
        val nm = NotificationManagerCompat.from(context)
        // Cancelling comes before the permission check, so the reminder is removed even when
        // posting is not allowed.
        if (waiting.isEmpty()) {
            nm.cancel(NOTIFICATION_ID)
            return
        }
        if (!DraftNotifier.canNotify(context)) return
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL, "Saved for later", NotificationManager.IMPORTANCE_LOW),
        )
        // The list is non-empty here because the empty case returned above; the newest draft is
        // the one with the largest createdAt.
        val newest = waiting.maxBy { it.createdAt }
        val title = if (waiting.size == 1) "1 report saved for later" else "${waiting.size} reports saved for later"
        // setOnlyAlertOnce keeps a changed count, posted under the same id, from alerting again.
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_ai_draft)
            .setContentTitle(title)
            .setContentText("Tap to finish ${newest.ref}")
            .setContentIntent(DraftNotifier.openDraftIntent(context, newest.id))
            .setOnlyAlertOnce(true)
            .build()
        try {
            nm.notify(NOTIFICATION_ID, notification)
        } catch (_: SecurityException) {
            // Permission revoked between check and post.
        }
    }
}
