package com.a42r.scooterparking.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewModelScope
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.a42r.scooterparking.cloud.CloudApi
import com.a42r.scooterparking.cloud.CloudSync
import com.a42r.scooterparking.data.ReportStatus
import com.a42r.scooterparking.data.ViolationType
import com.a42r.scooterparking.domain.AiDraftWorker
import com.a42r.scooterparking.domain.AiDrafts
import com.a42r.scooterparking.domain.App
import com.a42r.scooterparking.domain.DraftKind
import com.a42r.scooterparking.domain.Fix
import com.a42r.scooterparking.domain.Place
import com.a42r.scooterparking.testReport
import com.a42r.scooterparking.ui.ReportViewModel.Screen
import com.a42r.scooterparking.ui.theme.PgTheme
import com.a42r.scooterparking.writeTestPhoto
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import java.io.File
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboIntentSender
import stubs.LocalServers

/** Sending a report (Gmail, the mail app) and saving it for later, through the view model and the send dialogs. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SendTest {
    val compose = createAndroidComposeRule<ComponentActivity>()

    // The host activity for the composables is not in the app's manifest: it is registered first.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val ctx: Context = ApplicationProvider.getApplicationContext()
            shadowOf(ctx.packageManager).addActivityIfNotPresent(ComponentName(ctx, ComponentActivity::class.java))
        }
    }).around(compose)

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var vm: ReportViewModel
    private lateinit var sender: ReportSender
    private var duplicates by mutableStateOf(emptyList<DuplicateMatch>())

    @Before
    fun setUp() {
        LocalServers.start()
        LocalServers.reset()
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        vm = ReportViewModel(ctx as Application)
    }

    /** A report with two photos, Lime 123-456 on Swanston Street, to send by [method]. */
    private fun writeReport(method: String = "mailapp") {
        val dir = vm.state.value.reportDirId
        val photos = (1..2).map { writeTestPhoto(File(App.get().photoStore.photosRoot, "$dir/p$it.jpg")) }
        vm._state.value = vm.state.value.copy(
            screen = Screen.Confirm, photoFiles = photos, includedPhotos = photos, brandText = "Lime", deviceId = "123-456",
            fix = Fix(-37.8136, 144.9631, 8f, System.currentTimeMillis()), place = Place("Swanston Street", "Melbourne", "VIC"),
            violations = setOf(ViolationType.BLOCKING_PATH), emailMethod = method,
        )
    }

    private fun show() = compose.setContent {
        PgTheme {
            sender = rememberReportSender(vm)
            ReportApp(vm)
            ReportSendDialogs(vm, sender)
            if (duplicates.isNotEmpty()) {
                DuplicateDialog(duplicates, false, onSend = { duplicates = emptyList(); sender.send() }, null, { duplicates = emptyList() })
            }
        }
    }

    /** Runs the main looper (where the view model's work continues) until [condition] holds. */
    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            compose.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out on ${vm.state.value.screen}: ${vm.state.value.transientError}" }
            Thread.sleep(20)
        }
    }

    private fun drafts() = runBlocking { App.get().db.drafts() }

    private fun doneShows() {
        until { vm.state.value.screen == Screen.Done }
        compose.onNodeWithText("Report done").assertExists()
    }

    @Test
    fun gmailAsksConsentOnceThenSendsTheReportWithPhotosAndMap() {
        writeReport("gmail")
        show()
        compose.runOnUiThread { sender.send() }
        compose.onNodeWithText("Let Gmail send the report").assertExists()
        compose.onNodeWithText("Continue").performClick()
        // The consent screen allows: it answers with its own intent.
        val asked = shadowOf(compose.activity).lastIntentSenderRequest
        compose.runOnUiThread {
            compose.activity.activityResultRegistry.dispatchResult(asked.requestCode, Activity.RESULT_OK, shadowOf((asked.intentSender as RoboIntentSender).pendingIntent).savedIntent)
        }
        doneShows()

        val mail = LocalServers.gmail.messages.single()
        val report = runBlocking { App.get().db.byId(1L)!! }
        assertEquals("support@li.me", mail.to)
        assertEquals(report.subject, mail.subject)
        assertTrue(mail.subject.contains("Lime #123-456, Swanston Street"))
        assertTrue(mail.text!!.contains("Blocking the footpath") && mail.text!!.contains(report.ref))
        assertEquals(listOf("spc_p1_w.jpg", "spc_p2_w.jpg", "map_${report.ref}.png"), mail.attachments.map { it.name })
        assertEquals(ReportStatus.SENT, report.status)
        assertEquals(mail.id, report.providerMessageId)

        // The grant holds: the next report goes without asking.
        writeReport("gmail")
        compose.runOnUiThread { sender.send() }
        until { LocalServers.gmail.messages.size == 2 }
        compose.onNodeWithText("Let Gmail send the report").assertDoesNotExist()
    }

    @Test
    fun mailAppGetsTheTextAndPhotos() {
        writeReport()
        show()
        compose.runOnUiThread { sender.send() }
        doneShows()

        val chooser = shadowOf(ctx as Application).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val report = runBlocking { App.get().db.byId(1L)!! }
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        assertEquals(report.body, send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(3, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.size)
        assertEquals(ReportStatus.HANDED_OFF_TO_MAIL_APP, report.status)
    }

    @Test
    fun missingDetailsAndAStaleDraftAreAskedAbout() {
        show()
        compose.runOnUiThread { sender.send() }
        compose.onNodeWithText("A few more details needed").assertExists()
        listOf("• A photo", "• The location", "• The operator").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("OK").performClick()

        writeReport()
        vm._state.value = vm.state.value.copy(
            draftKind = DraftKind.SAVED_LATER, draftTime = System.currentTimeMillis() - 2 * 86_400_000L,
        )
        compose.runOnUiThread { sender.send() }
        compose.onNodeWithText("Saved more than 6 hours ago").assertExists()
        compose.onNodeWithText("Send anyway").performClick()
        doneShows()
    }

    @Test
    fun aReportTheServerAlreadyHoldsShowsTheDuplicateDialog() {
        // A signed-in user's earlier report of the same scooter at this place.
        val auth = FirebaseAuth.getInstance(FirebaseApp.initializeApp(ctx)!!)
        runBlocking {
            auth.signInWithCredential(GoogleAuthProvider.getCredential("google-id-token", null)).await()
            CloudApi(ctx).uploadReport(CloudSync.toJson(testReport(), "install:1"), emptyList())
        }
        writeReport()
        show()
        compose.runOnUiThread { vm.viewModelScope.launch { duplicates = sender.buildAndQueue(vm.state.value) } }
        until { duplicates.isNotEmpty() }
        compose.onNodeWithText("You reported Lime #123-456", substring = true).assertExists()
        assertEquals(0, runBlocking { App.get().db.count() })

        compose.onNodeWithText("Send anyway").performClick()
        doneShows()
        auth.signOut()
    }

    @Test
    fun savedForLaterIsAnnouncedReopenedAndFinished() {
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        writeReport()
        val dir = vm.state.value.reportDirId
        compose.runOnUiThread { vm.saveLaterDraft() }
        until { drafts().isNotEmpty() && vm.state.value.reportDirId != dir }
        val draft = drafts().single()
        assertEquals(ReportStatus.AI_READY, draft.status)

        val notifications = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        until { notifications.allNotifications.isNotEmpty() }
        val reminder = notifications.allNotifications.single()
        assertEquals("1 report saved for later", reminder.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals(draft.id, shadowOf(reminder.contentIntent).savedIntent.getLongExtra(AiDrafts.EXTRA_OPEN_DRAFT, -1))

        compose.runOnUiThread { vm.openDraft(draft.id) }
        until { vm.state.value.draftReportId == draft.id }
        assertEquals("Lime", vm.state.value.brandText)
        assertEquals(DraftKind.SAVED_LATER, vm.state.value.draftKind)
        show()
        compose.runOnUiThread { sender.send() }
        doneShows()
        assertEquals(ReportStatus.HANDED_OFF_TO_MAIL_APP, runBlocking { App.get().db.byId(draft.id)!!.status })
        until { notifications.allNotifications.isEmpty() }
    }

    @Test
    fun savedForLaterWithAiIsQueuedForTheAiDraftWorker() {
        App.get().securePrefs.openRouterKey = "sk-or-good"
        writeReport()
        vm._state.value = vm.state.value.copy(hasAiKey = true)
        compose.runOnUiThread { vm.saveLaterDraft() }
        until { drafts().isNotEmpty() }
        assertEquals(ReportStatus.AI_PENDING, drafts().single().status)
        val queued = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(AiDrafts.WORK).get().single()
        assertEquals(WorkInfo.State.ENQUEUED, queued.state)

        runBlocking { TestListenableWorkerBuilder<AiDraftWorker>(ctx).build().doWork() }
        val read = drafts().single()
        assertEquals(ReportStatus.AI_READY, read.status)
        assertTrue(read.analysisJson.contains("B3567"))
    }
}
