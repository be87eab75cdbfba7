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

    /** Count of drafts: the same AI_PENDING and AI_READY rows that [drafts] lists. */
    @Query("SELECT COUNT(*) FROM reports WHERE status IN ('AI_PENDING', 'AI_READY')")
    fun observeDraftCount(): Flow<Int>

    /**
     * Website reports awaiting confirmation or lodged, with a provider message id; newest first,
     * at most 50.
     */
    @Query(
        "SELECT * FROM reports WHERE sendMode = 'WEBSITE' " +
            "AND status IN ('AWAITING_CONFIRMATION', 'LODGED') " +
            "AND providerMessageId IS NOT NULL AND providerMessageId != '' " +
            "ORDER BY createdAt DESC LIMIT 50",
    )
    suspend fun awaitingWebsite(): List<Report>

    /**
     * Drafts, newest first.
     * Rows still AI_PENDING count as drafts here too.
     */
    @Query(
        "SELECT * FROM reports WHERE status IN ('AI_PENDING', 'AI_READY') " +
            "ORDER BY createdAt DESC",
    )
    suspend fun drafts(): List<Report>

    // ── The extraction agent's queue ───────────────────────────────────────────

    /**
     * Open drafts whose retry time has come, oldest first, at most [limit].
     * A row with aiNextAttemptAt 0 is always due, because now is never below 0.
     */
    @Query(
        "SELECT * FROM reports " +
            "WHERE status = 'AI_PENDING' " +
            "AND aiNextAttemptAt <= :now " +
            "ORDER BY createdAt LIMIT :limit",
    )
    suspend fun dueDrafts(now: Long, limit: Int): List<Report>

    /**
     * The next time anything could become due — for scheduling the retry.
     * Null when no row is AI_PENDING, because MIN over no rows gives SQL NULL.
     */
    @Query(
        "SELECT MIN(aiNextAttemptAt) FROM reports " +
            "WHERE status = 'AI_PENDING'",
    )
    suspend fun nextDraftAttemptAt(): Long?

    /**
     * Sets the three fields only while the report is AI_PENDING, so a closed report keeps its
     * retry fields.
     */
    @Query(
        "UPDATE reports SET aiAttempts = :attempts, aiNextAttemptAt = :nextAt, " +
            "aiLastError = :lastError WHERE id = :id AND status = 'AI_PENDING'",
    )
    suspend fun setDraftRetry(id: Long, attempts: Int, nextAt: Long, lastError: String)

    /**
     * Records a finished draft. Conditional on AI_PENDING so a duplicate
     * delivery can't reopen a closed report.
     * Returns the number of rows changed so the caller can tell.
     * 0 means the row was missing or already past AI_PENDING and nothing was written; 1 means
     * this call closed it.
     */
    @Query(
        "UPDATE reports SET status = 'AI_READY', analysisJson = :analysisJson, " +
            "aiModel = :model, aiAttempts = :attempts, aiLastError = :lastError, " +
            "aiResolvedAt = :at WHERE id = :id AND status = 'AI_PENDING'",
    )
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
            "WHERE status = 'AI_PENDING'",
    )
    suspend fun makeAllDraftsDue()

    /**
     * Makes one open draft due now.
     * A missing id or a closed report changes nothing and gives no error.
     */
    @Query(
        "UPDATE reports SET aiNextAttemptAt = 0 " +
            "WHERE id = :id AND status = 'AI_PENDING'",
    )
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
    @Query("SELECT * FROM reports WHERE incidentRef = :incidentRef AND incidentRef != '' AND id != :exceptId")
    suspend fun siblings(incidentRef: String, exceptId: Long): List<Report>

    /**
     * Lodged or sent reports older than [cutoff] (by when they were lodged, else sent, else
     * created) whose originals haven't been purged.
     */
    @Query(
        "SELECT * FROM reports WHERE status IN ('SENT', 'LODGED', 'AWAITING_CONFIRMATION', " +
            "'HANDED_OFF_TO_MAIL_APP', 'DRAFTED_GMAIL', 'RESOLVED') AND originalsPurgedAt IS NULL " +
            "AND COALESCE(lodgedAt, sentAt, createdAt) < :cutoff",
    )
    suspend fun originalsPurgeCandidates(cutoff: Long): List<Report>

    /**
     * Reports created before [cutoff] that are neither finished (sent, resolved, archived,
     * cancelled) nor AI drafts.
     */
    @Query(
        "SELECT * FROM reports WHERE status NOT IN ('SENT', 'RESOLVED', 'ARCHIVED', 'CANCELLED', " +
            "'AI_PENDING', 'AI_READY') AND createdAt < :cutoff",
    )
    suspend fun archiveCandidates(cutoff: Long): List<Report>

    /**
     * Overwrites photosJson and mapImage whole; the caller passes the values to keep.
     */
    @Query(
        "UPDATE reports SET status = :status, photosJson = :photosJson, " +
            "mapImage = :mapImage WHERE id = :id",
    )
    suspend fun setArchived(id: Long, status: ReportStatus, photosJson: String, mapImage: String)

    /**
     * Writing originalsPurgedAt removes the row from originalsPurgeCandidates, so it is not
     * selected twice.
     */
    @Query("UPDATE reports SET photosJson = :photosJson, originalsPurgedAt = :at WHERE id = :id")
    suspend fun setOriginalsPurged(id: Long, photosJson: String, at: Long)

    @Query("DELETE FROM reports WHERE id = :id")
    suspend fun delete(id: Long)
}
