/*
 * Drives MainActivity under Robolectric through whole send and save-for-later flows, then checks
 * what reached the local servers, the started intents, the shadow NotificationManager, WorkManager
 * and the report database. Each test calls start first, which seeds the OpenRouter key,
 * permissions and a last known GPS fix before launching. The helpers after it (pickPhotos,
 * analysedReport, saveAsDraftAndReopen, inSettings) read the activity and view model through
 * scenario, so they only work after that launch. Replies from the servers resume on the main
 * looper, so every wait goes through until. ServersRule runs ahead of everything, so each test
 * starts with reset servers and a test WorkManager.
 */
package com.a42r.scooterparking.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.app.NotificationCompat
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.a42r.scooterparking.MainActivity
import com.a42r.scooterparking.cloud.CloudApi
import com.a42r.scooterparking.cloud.CloudPrefs
import com.a42r.scooterparking.cloud.CloudSync
import com.a42r.scooterparking.cloud.CloudSyncActivity
import com.a42r.scooterparking.cloud.SignInGate
import com.a42r.scooterparking.data.ReportStatus
import com.a42r.scooterparking.domain.AiDrafts
import com.a42r.scooterparking.domain.App
import com.a42r.scooterparking.domain.DraftKind
import com.a42r.scooterparking.domain.DraftSnapshot
import com.a42r.scooterparking.testReport
import com.a42r.scooterparking.ui.ReportViewModel.Screen
import com.a42r.scooterparking.writeTestPhoto
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboIntentSender
import stubs.LocalServers

/**
 * Sending a report (Gmail, the mail app) and saving it for later, from the app's start: photos
 * picked in the gallery, read by the AI (OpenRouter stand-in) or filled in by hand, then sent.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SendTest {
    /**
     * Order 0 makes this the outer rule, so the servers are reset and the test WorkManager is
     * installed before the compose rule or any launch in a test.
     */
    @get:Rule(order = 0) val servers = ServersRule()
    /**
     * An empty compose rule owns no activity: it finds whatever start launches, so start must run
     * before any node lookup.
     */
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    /**
     * Null until start runs; a test may close it and call start again, and tearDown closes
     * whichever launch is current.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun tearDown() { scenario?.close() }

    /**
     * onActivity runs the block on the main thread before it returns, so the local is set by the
     * time it is read; scenario!! throws if start was never called.
     */
    private val activity: MainActivity get() { lateinit var a: MainActivity; scenario!!.onActivity { a = it }; return a }
    /**
     * The provider hands back the activity's one ReportViewModel, so every read sees the same
     * state the screens use.
     */
    private val vm get() = ViewModelProvider(activity)[ReportViewModel::class.java]

    /** Starts the app with an OpenRouter [key] (none: no AI) and, when [located], the phone at Swanston Street. */
    private fun start(key: String? = "sk-or-test", located: Boolean = true, intent: Intent = Intent(ctx, MainActivity::class.java)) {
        // Set before launch so the key is in place when the app starts; null stores no key, which
        // the tests use to run without the AI.
        App.init(ctx).securePrefs.openRouterKey = key
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_MEDIA_LOCATION, Manifest.permission.CAMERA)
        // With located false there is neither a location permission nor a last fix, so the report
        // starts with no place.
        if (located) {
            shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            shadowOf(ctx.getSystemService(LocationManager::class.java)).setLastKnownLocation(
                LocationManager.GPS_PROVIDER,
                Location(LocationManager.GPS_PROVIDER).apply { latitude = -37.8136; longitude = 144.9631; accuracy = 8f; time = System.currentTimeMillis() },
            )
        }
        scenario = ActivityScenario.launch(intent)
        // Lets the first composition settle so the first node lookup finds the start screen.
        compose.waitForIdle()
    }

    /** Runs the main looper (where replies from the servers resume) until [done]. */
    private fun until(done: () -> Boolean) = compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    /** Two photos chosen in the system picker that "Choose from gallery" opens, taken [hoursAgo]. */
    private fun pickPhotos(hoursAgo: Int = 0) {
        // One file per index, p1.jpg and p2.jpg, under the cache's gallery folder.
        val photos = (1..2).map { writeTestPhoto(File(ctx.cacheDir, "gallery/p$it.jpg")) }
        // The EXIF capture time is rewritten only when hoursAgo is above zero: 48 puts it 48 ×
        // 3,600,000 = 172,800,000 ms before now, written in the EXIF yyyy:MM:dd HH:mm:ss form with
        // US digits.
        if (hoursAgo > 0) photos.forEach {
            val taken = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(Date(System.currentTimeMillis() - hoursAgo * 3_600_000L))
            ExifInterface(it).apply { setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, taken); saveAttributes() }
        }
        compose.onNodeWithText("Choose from gallery").performClick()
        // The click starts the picker for a result; the shadow keeps that request so the answer
        // can be sent back with the same intent.
        val picker = shadowOf(activity).nextStartedActivityForResult
        // A two-item ClipData is how a multi-select picker returns its choice: newRawUri holds the
        // first file and addItem adds the second.
        val picked = Intent().apply { clipData = ClipData.newRawUri(null, Uri.fromFile(photos[0])).apply { addItem(ClipData.Item(Uri.fromFile(photos[1]))) } }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, picked)
        // Both photos must be in the report before a caller taps anything else.
        until { vm.state.value.photoFiles.size == 2 }
    }

    /** Picks photos and lets the AI read them: the summary shows Lime B3567, blocking the path. */
    private fun analysedReport() {
        pickPhotos()
        compose.onNodeWithText("Analyse with AI").performClick()
        // Reaching Confirm is not enough: idPassPending must also have cleared before the summary
        // is complete.
        until { vm.state.value.screen == Screen.Confirm && !vm.state.value.idPassPending }
    }

    /** Saves the report from the summary as a draft, then finishes it from its detail in My reports, opened from the wizard's menu. */
    private fun saveAsDraftAndReopen() {
        compose.onNodeWithText("Save as draft for later").performClick()
        // Waits on the database row rather than the UI, since the menu taps that follow need the
        // draft stored.
        until { drafts().isNotEmpty() }
        compose.onNodeWithContentDescription("More options").performClick()
        compose.onNodeWithText("My reports").performClick()
        // Opens the draft's row in My reports by its operator name.
        compose.onNodeWithText("Lime", substring = true).performClick()
        compose.onNodeWithText("Finish draft").performClick()
        // single throws unless exactly one draft exists; the wait ends once the wizard has loaded
        // that draft.
        until { vm.state.value.draftReportId == drafts().single().id }
    }

    /**
     * Checks both the state and the composed heading, since the state can reach Done before the
     * screen shows it.
     */
    private fun doneShows() {
        until { vm.state.value.screen == Screen.Done }
        compose.onNodeWithText("Report done").assertExists()
    }

    /** Makes [change] in the settings, opened from My reports' top bar, then goes back to the report. */
    private fun inSettings(change: () -> Unit) {
        // Run in runOnIdle so the call happens on the main thread once the UI is quiet.
        compose.runOnIdle { vm.openReportList() }
        compose.onNodeWithContentDescription("AI settings").performClick()
        change()
        // Two Backs: one closes the settings, one closes My reports.
        repeat(2) { compose.onNodeWithContentDescription("Back").performClick() }
    }

    /**
     * Scrolls first, since a switch low in a settings list can lie outside the viewport.
     */
    private fun switchOn(label: String) = compose.onNodeWithText(label).performScrollTo().performClick()

    /**
     * Defaults to row 1, the first report written to the fresh database; !! fails the test if no
     * such row exists.
     */
    private fun report(id: Long = 1L) = runBlocking { App.get().db.byId(id)!! }
    private fun drafts() = runBlocking { App.get().db.drafts() }
    private val notifications get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))
    /**
     * Matches on the title extra and gives null when no posted notification carries that title,
     * which lets the waits see a notification appear or go away.
     */
    private fun notification(title: String) =
        notifications.allNotifications.firstOrNull { it.extras.getString(NotificationCompat.EXTRA_TITLE) == title }

    @Test
    fun gmailAsksConsentThenSendsTheReportWithPhotosAndMap() {
        start()
        // Gmail sending is switched on in the settings before the report is built.
        inSettings { switchOn("Send with Gmail") }
        analysedReport()
        compose.onNodeWithText("Send with Gmail").performClick()
        // The tap shows a consent dialog first; Continue then starts the consent request that is
        // answered below.
        until { compose.onAllNodesWithText("Let Gmail send the report").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Continue").performClick()
        // The consent screen allows: it answers with its own intent.
        val asked = shadowOf(activity).lastIntentSenderRequest
        // The request holds a RoboIntentSender; dispatching its pending intent's saved intent
        // through activityResultRegistry under the same request code reaches the launcher the
        // activity registered, so the app resumes the send.
        val allowed = shadowOf((asked.intentSender as RoboIntentSender).pendingIntent).savedIntent
        activity.activityResultRegistry.dispatchResult(asked.requestCode, Activity.RESULT_OK, allowed)
        doneShows()

        // single fails the test if more than one message was sent.
        val mail = LocalServers.gmail.messages.single()
        val report = report()
        assertEquals("support@li.me", mail.to)
        assertEquals(report.subject, mail.subject)
        assertTrue(mail.subject, mail.subject.contains("Lime #B3567"))
        assertTrue(mail.text!!.contains("Blocking the footpath") && mail.text!!.contains(report.ref))
        // Three attachments: the two picked photos and, last, the map image named after the report
        // ref.
        assertEquals(3, mail.attachments.size)
        assertEquals("map_${report.ref}.png", mail.attachments.last().name)
        assertEquals(ReportStatus.SENT, report.status)
        // The stored message id ties the report row to the message the server holds.
        assertEquals(mail.id, report.providerMessageId)
    }

    @Test
    fun theMailAppGetsTheTextAndPhotos() {
        start()
        analysedReport()
        // The place goes into the e-mail, which goes to the operators alone in this build.
        compose.onNodeWithText("operators").performScrollTo().assertExists()
        compose.onNodeWithText("Open in email app").performClick()
        doneShows()

        // The app starts a chooser; the ACTION_SEND_MULTIPLE intent that carries the mail sits
        // inside it as EXTRA_INTENT.
        val chooser = shadowOf(ctx).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val report = report()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        assertEquals(report.body, send.getStringExtra(Intent.EXTRA_TEXT))
        assertTrue(report.body.contains("Lime"))
        // Three streams, as with Gmail: two photos and the map.
        assertEquals(3, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.size)
        assertEquals(ReportStatus.HANDED_OFF_TO_MAIL_APP, report.status)
        // About counts the two photos, not the map that went with them.
        compose.onNodeWithText("My reports").performClick()
        compose.onNodeWithContentDescription("About").performClick()
        // The count shows only once the About screen has loaded, so it is waited for rather than
        // asserted.
        until { compose.onAllNodesWithText("Photos: 2 ·", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun sharedDetailsFromThePersonalSettingsGoIntoTheReportAndStay() {
        start()
        analysedReport()
        compose.onNodeWithText("Your details").performScrollTo().performClick()
        switchOn("Share my contact details")
        // Shared, but nothing to share yet.
        val blocker = "Add your name or email (Personal settings), or turn off “Share my contact details”."
        // With sharing on but no name or email stored, the blocker shows and Next stays disabled.
        compose.onNodeWithText(blocker).assertExists()
        compose.onNodeWithText("Next").assertIsNotEnabled()

        inSettings {
            // Each detail goes into the report only with its own switch on, so both the name and
            // the email are typed and switched on.
            compose.onNodeWithText("Your name").performScrollTo().performTextInput("Ann Lee")
            switchOn("Name in reports")
            compose.onNodeWithText("Your email").performScrollTo().performTextInput("ann@example.com")
            switchOn("Email in reports")
        }
        // The blocker clears as soon as the details exist, without sharing being toggled again.
        compose.onNodeWithText(blocker).assertDoesNotExist()
        // Three Backs lead to the screen that shows the filed-as line.
        repeat(3) { compose.onNodeWithText("Back").performClick() }
        compose.onNodeWithText("Filed as: Ann Lee <ann@example.com>").assertExists()
        compose.onNodeWithText("Open in email app").performClick()
        doneShows()
        val text = shadowOf(ctx).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getStringExtra(Intent.EXTRA_TEXT)!!
        // The mail text holds one line for the name and one for the email, padded so the two
        // values line up.
        assertTrue(text, text.contains("Name:  Ann Lee") && text.contains("Email: ann@example.com"))

        // The details and the choice to share them outlast the app.
        scenario!!.close()
        // A new launch after closing the old one, so only stored settings can carry the choice;
        // start also seeds the key and the fix again.
        start()
        compose.runOnIdle { assertTrue(vm.state.value.shareContact) }
        inSettings { compose.onNodeWithText("Ann Lee").assertExists() }
    }

    @Test
    fun aReportSentOnceRecordingIsOnInTheSettingsIsRecordedWithItsPhotos() {
        // Signs in through FirebaseAuth before launch, so the recording switch finds a signed-in
        // user.
        val auth = FirebaseAuth.getInstance(FirebaseApp.initializeApp(ctx)!!)
        runBlocking { auth.signInWithCredential(GoogleAuthProvider.getCredential("google-id-token", null)).await() }
        start()
        inSettings {
            switchOn(SignInGate.RECORD_LABEL)
            // Switching recording on opens CloudSyncActivity rather than flipping the switch at
            // once.
            val opened = shadowOf(ctx).nextStartedActivity
            assertEquals(CloudSyncActivity::class.java.name, opened.component?.className)
            // The sync screen over the app, which comes back to the front when it closes.
            scenario!!.moveToState(Lifecycle.State.CREATED)
            ActivityScenario.launch<CloudSyncActivity>(opened).use {
                compose.onNodeWithContentDescription(SignInGate.RECORD_LABEL).performClick()
            }
            scenario!!.moveToState(Lifecycle.State.RESUMED)
            compose.onNodeWithText("On").assertExists()
        }
        analysedReport()
        // The summary must show the send hint for the mail-app route with recording on.
        compose.onNodeWithText(sendHint("mailapp", recording = true)).performScrollTo().assertExists()
        compose.onNodeWithText("Open in email app").performClick()
        doneShows()

        val work = WorkManager.getInstance(ctx)
        // Upload work is unique per report, named the sync tag, a dash and the local report id, so
        // report 1 gives the tag followed by -1.
        val name = "${CloudSync.TAG}-${report().id}"
        until { work.getWorkInfosForUniqueWork(name).get().isNotEmpty() }
        // Constraints hold the work in the queue until the test driver marks them met.
        WorkManagerTestInitHelper.getTestDriver(ctx)!!.setAllConstraintsMet(work.getWorkInfosForUniqueWork(name).get().single().id)
        until { LocalServers.backend.reports.isNotEmpty() }
        val stored = LocalServers.backend.reports.single()
        // The server holds the report under the client id that CloudPrefs derives from the local
        // id.
        assertEquals(CloudPrefs(ctx).clientReportId(report().id), stored.clientReportId)
        assertEquals("HANDED_OFF_TO_MAIL_APP", stored.json.getString("status"))
        // Only the two photos are uploaded, renamed photo_1.jpg and photo_2.jpg; the map that went
        // with the mail is not among them.
        assertEquals(listOf("photo_1.jpg", "photo_2.jpg"), stored.photos.map { it.name })
        auth.signOut()
    }

    @Test
    fun missingDetailsAreAskedForBeforeSending() {
        // The classic form sends whatever is filled in: here nothing, and no location.
        start(key = null, located = false)
        compose.onNodeWithContentDescription("More options").performClick()
        compose.onNodeWithText("Classic mode").performClick()
        compose.onNodeWithText("By hand").performClick()
        // Sending is tried with nothing filled in, and the dialog lists each missing piece.
        compose.onNodeWithText("Open in email app").performClick()
        compose.onNodeWithText("A few more details needed").assertExists()
        listOf("• A photo", "• The location", "• The operator").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("A few more details needed").assertDoesNotExist()
        // Dismissing the dialog saves nothing: the database stays empty.
        assertEquals(0, runBlocking { App.get().db.count() })
    }

    @Test
    fun aReportTheServerAlreadyHoldsShowsTheDuplicateDialog() {
        // Someone's earlier report of the same scooter at this place, on the website.
        val auth = FirebaseAuth.getInstance(FirebaseApp.initializeApp(ctx)!!)
        runBlocking {
            auth.signInWithCredential(GoogleAuthProvider.getCredential("google-id-token", null)).await()
            // The earlier report carries the same device ID the AI reads from the photos, uploaded
            // under its own install id.
            CloudApi(ctx).uploadReport(CloudSync.toJson(testReport().copy(deviceId = "B3567"), "install:1"), emptyList())
        }
        // Signed out before launch, so in this flow the duplicate check runs with no signed-in
        // user.
        auth.signOut()
        start()
        analysedReport()
        compose.onNodeWithText("Open in email app").performClick()
        until { compose.onAllNodesWithText("Already reported?").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Someone reported Lime #B3567", substring = true).assertExists()
        compose.onNodeWithText("Reported: ", substring = true).assertExists() // when, in local time
        // While the dialog is open, no report has been saved yet.
        assertEquals(0, runBlocking { App.get().db.count() })

        // Send anyway goes on with the send, which then saves the report.
        compose.onNodeWithText("Send anyway").performClick()
        doneShows()
        assertEquals(ReportStatus.HANDED_OFF_TO_MAIL_APP, report().status)
    }

    @Test
    fun savedForLaterWithoutAiAsksForNotificationsOnceAndIsAnnounced() {
        start(key = null)
        pickPhotos()
        // The in-app camera's Save for later.
        compose.onNodeWithText("Take photo").performClick()
        compose.onNodeWithText("Save for later").performClick()
        // Save for later asks for POST_NOTIFICATIONS, and the shadow records the request.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The permission is granted in the shadow first, and then the result is delivered by hand,
        // as the system dialog would deliver it.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        until { drafts().isNotEmpty() && notification("1 report saved for later") != null }

        val draft = drafts().single()
        assertEquals(DraftKind.SAVED_LATER, DraftSnapshot.fromJson(draft.draftJson)!!.kind)
        assertEquals(2, vm.photoFiles(draft).size)
        // With no key, no AI work is queued for the draft.
        assertTrue(WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(AiDrafts.WORK).get().isEmpty())
        // The notification's tap intent carries the draft id; -1 is the default if the extra is
        // missing.
        assertEquals(draft.id, shadowOf(notification("1 report saved for later")!!.contentIntent).savedIntent.getLongExtra(AiDrafts.EXTRA_OPEN_DRAFT, -1))
        // The stored flag records that the prompt was shown.
        assertTrue(App.get().securePrefs.askedNotificationPermission)
    }

    @Test
    fun savedForLaterWithAiIsReadThenReopenedFromItsNotificationAndSent() {
        // Granted before launch, so Save for later needs no prompt in this test.
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        start()
        // Photos taken two days ago, saved to finish later.
        pickPhotos(hoursAgo = 48)
        compose.onNodeWithText("Take photo").performClick()
        compose.onNodeWithText("Save for later").performClick()
        val work = WorkManager.getInstance(ctx)
        // With a key, saving queues the unique AI work instead of reading the photos at once.
        until { work.getWorkInfosForUniqueWork(AiDrafts.WORK).get().isNotEmpty() }
        val draft = drafts().single()
        assertEquals(ReportStatus.AI_PENDING, draft.status)

        // The AI reads it in the background once the phone is online.
        val queued = work.getWorkInfosForUniqueWork(AiDrafts.WORK).get().single()
        // The work stays ENQUEUED until its constraints are met; the test driver releases it, as
        // the phone coming online would.
        assertEquals(WorkInfo.State.ENQUEUED, queued.state)
        WorkManagerTestInitHelper.getTestDriver(ctx)!!.setAllConstraintsMet(queued.id)
        until {
            // The background read moves the draft to AI_READY and posts a second notification
            // named after the result, while the reminder stays up.
            report(draft.id).status == ReportStatus.AI_READY && notification("1 report saved for later") != null &&
                notification("Photos analysed: Lime B3567") != null
        }
        assertTrue(report(draft.id).analysisJson.contains("B3567"))

        // Tapping the reminder opens the draft.
        val reminder = shadowOf(notification("1 report saved for later")!!.contentIntent).savedIntent
        scenario!!.close()
        // The reminder's saved intent becomes the launch intent, as tapping it would do.
        start(intent = reminder)
        until { vm.state.value.draftReportId == draft.id }
        assertEquals("Lime", vm.state.value.brandText)
        compose.onNodeWithText("Check details").performClick()
        compose.onNodeWithText("Open in email app").performClick()
        // The photos are 48 hours old, past the 6 hours the warning names, so the send stops at
        // this dialog.
        until { compose.onAllNodesWithText("Saved more than 6 hours ago").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Send anyway").performClick()
        doneShows()
        assertEquals(ReportStatus.HANDED_OFF_TO_MAIL_APP, report(draft.id).status)
        // Once the report is sent, both notifications are taken down.
        until { notification("1 report saved for later") == null && notification("Photos analysed: Lime B3567") == null }
    }

    @Test
    fun aProblemUntickedBeforeSavingStaysOffWhenTheDraftIsFinishedFromMyReports() {
        // The ID can't be read, so the summary offers to save the report as a draft.
        LocalServers.openRouter.deviceId = null
        // The AI answers with two problems; below, the bike-lane one is unticked.
        LocalServers.openRouter.problems = listOf("BLOCKING_PATH", "IN_BIKE_LANE")
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        start()
        analysedReport()
        // One of the problems the AI read is unticked; back on the summary, the report is saved for later.
        compose.onNodeWithContentDescription("Problem shown:", substring = true).performClick()
        compose.onNodeWithText("Change the problems").performClick()
        compose.onNodeWithText("Blocking the bike lane").performClick()
        compose.onNodeWithText("Done").performClick()
        // Three Backs lead from the problems editor to the summary.
        repeat(3) { compose.onNodeWithText("Back").performClick() }
        // Saved, then finished from its detail in My reports, and sent.
        saveAsDraftAndReopen()
        compose.onNodeWithText("Check details").performClick()
        compose.onNodeWithText("Next").performClick()
        compose.onNodeWithText("Open in email app").performClick()
        doneShows()
        // The stored violations keep only the problem left ticked.
        assertEquals("[\"BLOCKING_PATH\"]", report().violationsJson)
        assertTrue(report().body.contains("Blocking the footpath") && !report().body.contains("bike lane"))
    }

    @Test
    fun aProblemPickedByHandWhenTheAiFoundNoneStillCountsInTheReopenedDraft() {
        LocalServers.openRouter.deviceId = null
        // An empty list means the AI reports no problem at all.
        LocalServers.openRouter.problems = emptyList()
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        start()
        analysedReport()
        compose.onNodeWithText("No problem picked").assertExists()
        compose.onNodeWithContentDescription("Problem shown:", substring = true).performClick()
        compose.onNodeWithText("Pick the problems").performClick()
        compose.onNodeWithText("Blocking the bike lane").performClick()
        compose.onNodeWithText("Done").performClick()
        repeat(3) { compose.onNodeWithText("Back").performClick() }
        // The problem picked by hand replaces the no-problem line before the draft is saved.
        compose.onNodeWithText("No problem picked").assertDoesNotExist()
        saveAsDraftAndReopen()
        // Only the unread ID is left to check: the problem picked by hand counts.
        compose.onNodeWithText("Check details").assertExists()
        compose.onNodeWithText("No problem picked").assertDoesNotExist()
    }
}
