/*
 * Checks the report DAO on the database that AppDatabase.get opens, which TestApplication resets
 * for each test. It covers reading an insert back, newest-first listing, the queue of due drafts
 * and their retry times, resolving a pending draft only once, and deleting.
 */
package com.a42r.scooterparking.data

import androidx.test.core.app.ApplicationProvider
import com.a42r.scooterparking.testReport
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReportStoreTest {
    private val dao = AppDatabase.get(ApplicationProvider.getApplicationContext()).reportDao()

    @Test
    fun savedReportIsReadBackAndDraftResolves() = runBlocking {
        val sent = testReport(ref = "SPC-1", createdAt = 1_000)
        val id = dao.insert(sent)
        // After copy(id = id) the reports are equal, so every field survives the round trip and
        // only the id is assigned by the insert.
        assertEquals(sent.copy(id = id), dao.byId(id))

        val draftId = dao.insert(testReport(ref = "SPC-2", status = ReportStatus.AI_PENDING, createdAt = 2_000))
        // SPC-2, created at 2,000, lists before SPC-1, created at 1,000, so observeAll orders
        // newest first.
        assertEquals(listOf("SPC-2", "SPC-1"), dao.observeAll().first().map { it.ref })
        // Only the AI_PENDING report is due at 5,000, not the SENT one.
        assertEquals(listOf(draftId), dao.dueDrafts(now = 5_000, limit = 10).map { it.id })

        // The returned count of changed rows is 1 here and 0 for the second attempt below.
        assertEquals(1, dao.setDraftResolved(draftId, "{\"brand\":\"Lime\"}", "m", 1, "", 6_000))
        val resolved = dao.byId(draftId)!!
        assertEquals(ReportStatus.AI_READY, resolved.status)
        assertEquals(6_000L, resolved.aiResolvedAt)
        assertEquals("{\"brand\":\"Lime\"}", resolved.analysisJson)
        assertTrue(dao.dueDrafts(now = 5_000, limit = 10).isEmpty())
        // Only a pending draft resolves: a second resolve changes nothing.
        assertEquals(0, dao.setDraftResolved(draftId, "{}", "m", 2, "", 7_000))
    }

    @Test
    fun draftWaitsForItsRetryTime() = runBlocking {
        val id = dao.insert(testReport(status = ReportStatus.AI_PENDING))
        dao.setDraftRetry(id, attempts = 1, nextAt = 10_000, lastError = "timeout")
        // At 9,999 the draft is one short of its next attempt at 10,000 and not yet due; at
        // exactly 10,000 it is due, so the bound includes the retry time.
        assertTrue(dao.dueDrafts(now = 9_999, limit = 10).isEmpty())
        // With one waiting draft, the earliest next attempt is that draft's own time.
        assertEquals(10_000L, dao.nextDraftAttemptAt())
        assertEquals(listOf(id), dao.dueDrafts(now = 10_000, limit = 10).map { it.id })
        dao.delete(id)
        assertNull(dao.byId(id))
    }
}
