/*
 * Runs the app's domain classes against the local HTTP servers of stubs, with ServersRule wrapping
 * each test. Each test first sets the server side through LocalServers: balances, operators,
 * lodges or telemetry. It then drives one app path: AI analysis, key checks, the draft and
 * telemetry workers, Gmail sending, static maps, ID hints and duplicates, or website follow-ups.
 * Finally it checks both the app's result and what the servers recorded. App.init runs before
 * every test, so each one has an App built from the Robolectric application context.
 */
package com.a42r.scooterparking.domain

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.TestListenableWorkerBuilder
import com.a42r.scooterparking.cloud.CloudApi
import com.a42r.scooterparking.cloud.CloudSync
import com.a42r.scooterparking.data.ReportStatus
import com.a42r.scooterparking.data.SendMode
import com.a42r.scooterparking.data.ViolationType
import com.a42r.scooterparking.testReport
import com.a42r.scooterparking.ui.ServersRule
import com.a42r.scooterparking.writeTestPhoto
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.BackendServer
import stubs.LocalServers

/** The app's own classes against the servers of stubs/, as BuildConfig points them at this machine. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ServersTest {
    /**
     * JUnit runs this rule around every test; the assertions below read requests that LocalServers
     * recorded, so they rely on those servers being up for the whole test.
     */
    @get:Rule val servers = ServersRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var app: App

    @Before
    fun setUp() {
        app = App.init(ctx)
    }

    /**
     * Writes n test photos named p1.jpg to pN.jpg under dir inside the photo store's root and
     * returns the files in that order; the Gmail test relies on that order for its attachment
     * names.
     */
    private fun photos(dir: String, n: Int) = (1..n).map { writeTestPhoto(File(app.photoStore.photosRoot, "$dir/p$it.jpg")) }

    @Test
    fun photosAreAnalysedWithAKey() = runBlocking {
        // The key is stored before analyzer() is called, so the analysis runs with it.
        app.securePrefs.openRouterKey = "sk-or-good"

        // Three photos, a fix and a place go in; the !! asserts a non-null result, and failure
        // must be null for a result that came from the AI.
        val a = app.analyzer().analyze(photos("ai", 3), Fix(-37.81, 144.96, 10f), Place("Swanston Street", "Melbourne"))!!

        assertNull(a.failure)
        assertTrue(a.fromAi)
        assertEquals("Lime", a.brand)
        assertEquals("B3567", a.deviceId)
        assertEquals(listOf(ViolationType.BLOCKING_PATH), a.violations.map { it.type })
        assertTrue("the ID pass ran", a.idPassDone)
        // The first chat request the server recorded must carry all three photos and, with no
        // model chosen, SecurePrefs.DEFAULT_MODEL.
        val first = LocalServers.openRouter.chats.first()
        assertEquals(3, first.images)
        assertEquals(SecurePrefs.DEFAULT_MODEL, first.model)
    }

    @Test
    fun keyIsCheckedWithItsBalanceAndARefusedKeyIsDisabled() = runBlocking {
        // The balance is credits minus usage: 5.0 − 1.5 = 3.5, which check() must report as
        // Valid(3.5).
        LocalServers.openRouter.setBalance("sk-or-good", credits = 5.0, usage = 1.5)
        assertEquals(KeyCheck.Valid(3.5), OpenRouterAccount().check("sk-or-good"))
        assertEquals(KeyCheck.Invalid, OpenRouterAccount().check("revoked"))

        // A refused key stored before the worker runs makes the draft worker hit the auth failure.
        app.securePrefs.openRouterKey = "revoked"
        val id = app.db.insert(
            testReport(status = ReportStatus.AI_PENDING, createdAt = System.currentTimeMillis()).copy(photosJson = JSONArray(photos("d", 1).map { it.path }).toString()),
        )
        // doWork() runs the worker once, synchronously inside runBlocking, against the pending
        // draft inserted above.
        TestListenableWorkerBuilder<AiDraftWorker>(ctx).build().doWork()

        // An auth refusal must disable the key with AUTH and leave the draft AI_PENDING rather
        // than moving it to another status.
        assertEquals(KeyProblem.AUTH, app.securePrefs.keyDisabled?.problem)
        assertEquals(ReportStatus.AI_PENDING, app.db.byId(id)!!.status)
    }

    @Test
    fun queuedDraftIsAnalysedAndAnnounced() = runBlocking {
        // Grants POST_NOTIFICATIONS so the worker is allowed to post the notification checked at
        // the end.
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.securePrefs.openRouterKey = "sk-or-good"
        val id = app.db.insert(
            testReport(status = ReportStatus.AI_PENDING, createdAt = System.currentTimeMillis()).copy(photosJson = JSONArray(photos("q", 2).map { it.path }).toString()),
        )

        TestListenableWorkerBuilder<AiDraftWorker>(ctx).build().doWork()

        val draft = app.db.byId(id)!!
        assertEquals(ReportStatus.AI_READY, draft.status)
        assertEquals(SecurePrefs.DEFAULT_MODEL, draft.aiModel)
        assertTrue(draft.analysisJson.contains("B3567"))
        // single() demands exactly one posted notification; its title must name the brand and
        // device ID that the analysis found.
        val posted = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Photos analysed: Lime B3567", posted.extras.getString(NotificationCompat.EXTRA_TITLE))
    }

    @Test
    fun reportIsSentThroughGmail() = runBlocking {
        val attached = photos("g", 2)

        // Sends with a token, a recipient, a subject, a body and the two photos; the returned
        // messageId must match the id the mail server assigned.
        val sent = GmailSender.send("gmail-token", "support@li.me", "Scooter safety report", "Hello Lime support team", attached)

        val mail = LocalServers.gmail.messages.single()
        assertEquals(sent.messageId, mail.id)
        assertEquals("support@li.me", mail.to)
        assertEquals("Scooter safety report", mail.subject)
        assertTrue(mail.text!!.startsWith("Hello Lime support team"))
        // Attachments keep the files' names and order, and the first one's bytes must equal the
        // photo file on disk.
        assertEquals(listOf("p1.jpg", "p2.jpg"), mail.attachments.map { it.name })
        assertTrue(mail.attachments[0].bytes.contentEquals(attached[0].readBytes()))
    }

    @Test
    fun staticMapIsDrawnFromTiles() = runBlocking {
        // render returns bytes, non-null here, that BitmapFactory must decode to a bitmap with a
        // real width and height.
        val png = app.staticMaps.render(-37.8136, 144.9631, 25f)!!

        val bmp = BitmapFactory.decodeByteArray(png, 0, png.size)
        assertTrue(bmp.width > 0 && bmp.height > 0)
        // The tile server's request count shows that the picture was built from fetched tiles.
        assertTrue(LocalServers.tiles.count > 0)
    }

    @Test
    fun idHintsSyncAndTheDuplicateCheckFindsAHeldReport() = runBlocking {
        // The backend offers one operator entry; after syncIdHints, the local IdHints must expose
        // that operator's ID format regex.
        LocalServers.backend.operators = listOf(BackendServer.Operator("Neuron", "on the stem", "^N\\d{5}$", "N12345"))
        app.syncIdHints()
        assertEquals("^N\\d{5}$", IdHints.forOperator(IdHints.current(), "Neuron")!!.format)

        // A signed-in user's report reaches the server, which then knows that scooter at that place.
        val auth = FirebaseAuth.getInstance(FirebaseApp.initializeApp(ctx)!!)
        // The upload below happens while this Google credential is signed in to Firebase Auth.
        auth.signInWithCredential(GoogleAuthProvider.getCredential("google-id-token", null)).await()
        val held = testReport()
        // Uploads the report's JSON, built with an install ID, with no photos attached.
        CloudApi(ctx).uploadReport(CloudSync.toJson(held, "install:1"), emptyList())

        // The same brand, device ID and position must be flagged as a possible duplicate, while a
        // different device ID at the same spot must not.
        val dup = SiteApi().duplicate("Lime", held.deviceId, held.lat, held.lng)!!
        assertTrue(dup.possibleDuplicate)
        assertTrue(SiteApi().duplicate("Lime", "999-999", held.lat, held.lng)!!.possibleDuplicate.not())
        // Signs out so the FirebaseAuth session does not stay signed in for later tests.
        auth.signOut()
    }

    @Test
    fun websiteFollowUpResendsAndReadsTheStatus() = runBlocking {
        // Registers a website lodge under W-1 tied to this install's ID; the report row points at
        // it through providerMessageId.
        LocalServers.backend.setLodge("W-1", device = app.securePrefs.installId)
        val id = app.db.insert(
            testReport(status = ReportStatus.AWAITING_CONFIRMATION).copy(sendMode = SendMode.WEBSITE, providerMessageId = "W-1"),
        )
        val followUp = ReportFollowUp(app)

        // The first resend succeeds and quotes a masked address; an immediate second one must come
        // back as Wait rather than another send.
        assertEquals(ReportFollowUp.Outcome.Done("Sent a new link and code to r***@example.com."), followUp.resend(app.db.byId(id)!!))
        assertTrue(followUp.resend(app.db.byId(id)!!) is ReportFollowUp.Outcome.Wait)

        // Changing the lodge's status on the server to forwarded makes refreshStatus map the
        // report to SENT.
        LocalServers.backend.lodges.getValue("W-1").status = "forwarded"
        assertEquals(ReportStatus.SENT, followUp.refreshStatus(app.db.byId(id)!!))
    }

    @Test
    fun optedInTelemetryReachesTheServer() = runBlocking {
        // This event is recorded before telemetry is enabled, so it must not reach the server.
        AiTelemetry.record(ctx, TelemetryEvent("draft_processed", at = 1_000))
        app.securePrefs.telemetryEnabled = true
        AiTelemetry.record(ctx, TelemetryEvent("ai_unavailable", "rate_limited", "m", 429, at = 2_000))

        // The telemetry worker uploads once: exactly one batch arrives, holding only the event
        // recorded after opting in, and the local queue must be empty afterwards.
        TestListenableWorkerBuilder<TelemetryWorker>(ctx).build().doWork()

        val batch = LocalServers.backend.telemetry.single()
        assertEquals(listOf("ai_unavailable"), (0 until batch.getJSONArray("events").length()).map {
            batch.getJSONArray("events").getJSONObject(it).getString("kind")
        })
        assertTrue(AiTelemetry.queued(ctx).isEmpty())
    }
}
