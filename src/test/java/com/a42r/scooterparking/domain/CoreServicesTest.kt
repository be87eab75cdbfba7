/*
 * Exercises App's services on the Robolectric application: the analyzer with and without a key,
 * and AiDraftWorker resolving a draft it can't analyse and posting a notification. It also covers
 * PhotoRetentionWorker's purge of originals, composing a report email and encoding it as MIME, and
 * handing off to a mail app. Workers are built with TestListenableWorkerBuilder and run by calling
 * doWork directly.
 */
package com.a42r.scooterparking.domain

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.a42r.scooterparking.MainActivity
import com.a42r.scooterparking.data.BrandRegistry
import com.a42r.scooterparking.data.ReportStatus
import com.a42r.scooterparking.data.Violation
import com.a42r.scooterparking.data.ViolationType
import com.a42r.scooterparking.testReport
import com.a42r.scooterparking.writeTestPhoto
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CoreServicesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var app: App

    @Before
    fun setUp() {
        // A test WorkManager is installed before App.init, so any work enqueued afterwards goes to
        // it.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        app = App.init(ctx)
    }

    @Test
    fun withoutAKeyPhotosAreEnteredByHand() = runBlocking {
        // With no key set the analyzer is unavailable, but analyze still returns a result that
        // isn't from the AI, and its notes say the details were entered by the reporter.
        val manual = app.analyzer()
        assertFalse(manual.available)
        val photo = writeTestPhoto(app.photoStore.newCapture("r1"))
        val analysis = manual.analyze(listOf(photo), null, null)!!
        assertFalse(analysis.fromAi)
        assertTrue(analysis.notes.contains("details entered by reporter"))
        app.securePrefs.openRouterKey = "sk-or-test"
        // analyzer() is called again after the key is set, and this new analyzer is available.
        assertTrue(app.analyzer().available)
    }

    @Test
    fun draftTheAiCannotAnalyseIsResolvedAndAnnounced() = runBlocking {
        // The notification permission is granted so the worker is allowed to post its
        // notification.
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.securePrefs.openRouterKey = "sk-or-test"
        // No photos: nothing to analyse, so the worker gives up on the draft at once.
        val id = app.db.insert(testReport(status = ReportStatus.AI_PENDING))

        val result = TestListenableWorkerBuilder<AiDraftWorker>(ctx).build().doWork()

        assertEquals(ListenableWorker.Result.success(), result)
        assertEquals(ReportStatus.AI_READY, app.db.byId(id)!!.status)
        // single() requires exactly one notification, and its content intent opens MainActivity
        // with the draft's id under EXTRA_OPEN_DRAFT.
        val posted = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val open = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals(id, open.getLongExtra(AiDrafts.EXTRA_OPEN_DRAFT, -1))
    }

    @Test
    fun originalsArePurgedOnlyOnceTheWholeIncidentHasGoneOut() = runBlocking {
        val original = writeTestPhoto(app.photoStore.newCapture("incident"))
        val photos = JSONArray(listOf(original.absolutePath)).toString()
        // 3 × 86,400,000 ms is three days, and both reports sharing the incident ref and photo are
        // dated that far back.
        val threeDaysAgo = System.currentTimeMillis() - 3 * 86_400_000L
        val sent = app.db.insert(testReport(createdAt = threeDaysAgo).copy(incidentRef = "INC-1", photosJson = photos))
        val sibling = app.db.insert(
            testReport(status = ReportStatus.DRAFT, createdAt = threeDaysAgo).copy(incidentRef = "INC-1", photosJson = photos),
        )
        val worker = TestListenableWorkerBuilder<PhotoRetentionWorker>(ctx).build()

        // On the first run the sibling is still DRAFT, so the original has to stay.
        worker.doWork()
        assertTrue("a sibling still has to go out", original.isFile)

        app.db.setStatus(sibling, ReportStatus.SENT, System.currentTimeMillis())
        // Once the sibling is SENT, the whole incident has gone out, and the next run deletes the
        // original.
        worker.doWork()
        assertFalse(original.exists())
        // The sent report's photo path now points to a kept copy in a folder named send.
        val kept = File(JSONArray(app.db.byId(sent)!!.photosJson).getString(0))
        assertTrue(kept.isFile)
        assertEquals("send", kept.parentFile!!.name)
    }

    @Test
    fun reportEmailCarriesTheReportAndItsPhotos() {
        val r = testReport()
        val photo = writeTestPhoto(app.photoStore.newCapture("mail"))
        val brand = BrandRegistry.match(r.brand)
        val place = Place(r.addressRoad, r.addressCity, r.addressState)
        val violations = listOf(Violation(ViolationType.BLOCKING_PATH, 0.9f, ""))
        val profile = ReporterProfile(name = "Ann Reporter", includeName = true, isAnonymous = false)
        // The expected subject puts together the brand, device id, road, city and ref, with the
        // ref in brackets at the end.
        val subject = EmailComposer.subject(brand, r.deviceId, place, violations, urgent = false, ref = r.ref)
        val body = EmailComposer.body(
            brand, r.deviceId, Fix(r.lat!!, r.lng!!, r.accuracyM), place, violations, r.notes,
            photoCount = 1, observedAt = r.createdAt, profile = profile, ref = r.ref,
        )
        assertEquals("Scooter safety report: Lime #123-456, Swanston Street, Melbourne (Ref SPC-TEST)", subject)
        assertTrue(body.startsWith("Hello Lime support team"))
        assertTrue(body.contains("Name:  Ann Reporter"))
        assertTrue(body.contains("1 photo attached."))

        // The MIME bytes are read as a String, and its header lines end in CRLF, as the assertions
        // below expect.
        val mime = String(OperatorEmail.mime(brand!!.supportEmail, subject, body, OperatorEmail.attachments(listOf(photo), null)))
        assertTrue(mime.contains("To: support@li.me\r\n"))
        assertTrue(mime.contains("Subject: $subject\r\n"))
        assertTrue(mime.contains("Content-Disposition: attachment; filename=\"${photo.name}\""))
    }

    @Test
    fun mailAppGetsTheTextAndThePhotos() {
        // Both photos are written in a hand folder under photosRoot, so the file provider must
        // serve them from there.
        val photos = listOf("a", "b").map { writeTestPhoto(File(app.photoStore.photosRoot, "hand/$it.jpg")) }

        assertTrue(app.mail.handOffToMailApp("support@li.me", "Subject", "Body", photos))

        val chooser = shadowOf(ctx as Application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the ACTION_SEND_MULTIPLE intent in EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        assertEquals("support@li.me", send.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("Body", send.getStringExtra(Intent.EXTRA_TEXT))
        val uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals(listOf("a.jpg", "b.jpg"), uris.map { it.lastPathSegment })
        // Each stream is a content URI under the app's FileProvider authority, and each keeps the
        // file's name as its last segment.
        assertTrue(uris.all { it.authority == "com.a42r.scooterparking.files" })
    }
}
