package com.a42r.scooterparking.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ReportDao {
    @Insert
    suspend fun insert(report: Report): Long

    @Update
    suspend fun update(report: Report)

    @Query("SELECT * FROM reports ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<Report>>

    @Query("SELECT * FROM reports WHERE id = :id")
    suspend fun byId(id: Long): Report?

    /** Count of reports that are neither archived nor dropped. */
    @Query("SELECT COUNT(*) FROM reports WHERE status NOT IN ('ARCHIVED', 'DROPPED')")
    fun observeDraftCount(): Flow<Int>

    /** Reports waiting on the website step, oldest first. */
    @Query("SELECT * FROM reports WHERE agentState = 'AWAITING_WEBSITE' ORDER BY createdAt ASC")
    suspend fun awaitingWebsite(): List<Report>

    /**
     * Unsent reports, newest first. Excludes dropped items.
     */
    @Query(
        "SELECT * FROM reports WHERE status NOT IN ('SENT', 'ARCHIVED', 'DROPPED') " +
            "ORDER BY createdAt DESC",
    )
    /**
     * Rows still QUEUED or DRAFTING count as drafts here too.
     */
    suspend fun drafts(): List<Report>

    // ── The extraction agent's queue ───────────────────────────────────────────

    /**
     * Open drafts whose retry time has come, oldest first, at most [limit].
     */
    @Query(
        "SELECT * FROM reports " +
            "WHERE status IN ('QUEUED', 'DRAFTING') " +
            "AND aiNextAttemptAt <= :now " +
            "ORDER BY createdAt ASC LIMIT :limit",
    )
    /**
     * A row with aiNextAttemptAt 0 is always due, because now is never below 0.
     */
    suspend fun dueDrafts(now: Long, limit: Int): List<Report>

    /** The next time anything could become due — for scheduling the retry. */
    @Query(
        "SELECT MIN(aiNextAttemptAt) FROM reports " +
            "WHERE status IN ('QUEUED', 'DRAFTING')",
    )
    /**
     * Null when no row is QUEUED or DRAFTING, because MIN over no rows gives SQL NULL.
     */
    suspend fun nextDraftAttemptAt(): Long?

    @Query(
        "UPDATE reports SET aiAttempts = :attempts, aiNextAttemptAt = :nextAt, " +
            "aiLastError = :lastError WHERE id = :id",
    )
    /**
     * Sets the three fields whatever the status, so a closed report can still have its retry
     * fields written.
     */
    suspend fun setDraftRetry(id: Long, attempts: Int, nextAt: Long, lastError: String)

    /**
     * Records a finished draft. Conditional on QUEUED/DRAFTING so a duplicate
     * delivery can't reopen a closed report.
     * Returns the number of rows changed so the caller can tell.
     */
    @Query(
        "UPDATE reports SET status = 'DRAFTED', analysisJson = :analysisJson, " +
            "aiModel = :model, aiAttempts = :attempts, aiLastError = :lastError, " +
            "aiDraftedAt = :at WHERE id = :id AND status IN ('QUEUED', 'DRAFTING')",
    )
    /**
     * 0 means the row was missing or already past QUEUED/DRAFTING and nothing was written; 1 means
     * this call closed it.
     */
    suspend fun setDraftResolved(
        id: Long,
        analysisJson: String,
        model: String,
        attempts: Int,
        lastError: String,
        at: Long,
    ): Int

    /** Total number of reports. */
    @Query("SELECT COUNT(*) FROM reports")
    suspend fun count(): Int

    /**
     * Makes every open draft due now, whatever its back-off says.
     */
    @Query(
        "UPDATE reports SET aiNextAttemptAt = 0 " +
            "WHERE status IN ('QUEUED', 'DRAFTING') AND aiNextAttemptAt > 0",
    )
    /**
     * The aiNextAttemptAt > 0 filter skips rows that are already due, so they are not rewritten.
     */
    suspend fun makeAllDraftsDue()

    /**
     * Makes one open draft due now.
     */
    @Query(
        "UPDATE reports SET aiNextAttemptAt = 0 " +
            "WHERE id = :id AND status IN ('QUEUED', 'DRAFTING') AND aiNextAttemptAt > 0",
    )
    /**
     * A missing id or a closed report changes nothing and gives no error.
     */
    suspend fun makeDraftDue(id: Long)

    /**
     * A null sentAt leaves the stored value as it is, so a later status change does not erase when
     * it was sent.
     */
    @Query("UPDATE reports SET status = :status, sentAt = COALESCE(:sentAt, sentAt) WHERE id = :id")
    suspend fun setStatus(id: Long, status: ReportStatus, sentAt: Long?)

    /**
     * The other reports in an incident.
     */
    @Query("SELECT * FROM reports WHERE incidentRef = :incidentRef AND id != :exceptId")
    suspend fun siblings(incidentRef: String, exceptId: Long): List<Report>

    /** Archived reports older than [cutoff] whose originals haven't been purged. */
    @Query(
        "SELECT * FROM reports WHERE status = 'ARCHIVED' AND updatedAt < :cutoff " +
            "AND originalsPurgedAt IS NULL AND photosJson != '' ORDER BY updatedAt ASC",
    )
    /**
     * Selects rows whose photosJson is not empty text; archiveCandidates instead tests against
     * '[]'.
     */
    suspend fun originalsPurgeCandidates(cutoff: Long): List<Report>

    /**
     * Sent or archived reports older than [cutoff] that still have photos,
     * oldest first. Dropped rows are left out.
     */
    @Query(
        "SELECT * FROM reports WHERE cloudStatus != 'DROPPED' " +
            "AND status IN ('SENT', 'ARCHIVED') " +
            "AND COALESCE(sentAt, updatedAt) < :cutoff AND photosJson != '[]' " +
            "ORDER BY COALESCE(sentAt, updatedAt) ASC",
    )
    /**
     * Rows never sent fall back to updatedAt for both the cutoff and the ordering.
     */
    suspend fun archiveCandidates(cutoff: Long): List<Report>

    @Query(
        "UPDATE reports SET status = :status, photosJson = :photosJson, " +
            "mapImage = :mapImage WHERE id = :id",
    )
    /**
     * Overwrites photosJson and mapImage whole; the caller passes the values to keep.
     */
    suspend fun setArchived(id: Long, status: ReportStatus, photosJson: String, mapImage: String)

    /**
     * Writing originalsPurgedAt removes the row from originalsPurgeCandidates, so it is not
     * selected twice.
     */
    @Query("UPDATE reports SET originalsPurgedAt = :at, photosJson = :photosJson WHERE id = :id")
    suspend fun setOriginalsPurged(id: Long, photosJson: String, at: Long)

    @Query("DELETE FROM reports WHERE id = :id")
    suspend fun delete(id: Long)
}
