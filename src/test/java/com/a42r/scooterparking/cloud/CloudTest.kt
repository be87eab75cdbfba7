/*
 * Tests link sign-in, profile pairing, upload outcomes and the sync screen against the local
 * servers from ServersRule and the FirebaseAuth used in tests, whose sentLinks records every link
 * sent. signIn drives CloudAuth directly, while the UI tests tap through CloudSyncActivity or
 * MainActivity and wait on text or content descriptions. They must wait because work launched from
 * composition is queued on a StandardTestDispatcher and runs only as the compose rule advances.
 * Upload tests insert a report, turn recording on and run CloudUploadWorker in place through
 * runUpload.
 */
package com.a42r.scooterparking.cloud

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.a42r.scooterparking.MainActivity
import com.a42r.scooterparking.data.ReportStatus
import com.a42r.scooterparking.domain.App
import com.a42r.scooterparking.testReport
import com.a42r.scooterparking.ui.ReportViewModel
import com.a42r.scooterparking.ui.ServersRule
import com.a42r.scooterparking.ui.onSignedIn
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import stubs.LocalServers

/** Account, sign-in and website recording against the backend replacement and the Firebase stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CloudTest {
    /**
     * Order 0 makes the servers the outer rule, so the backend is up before any activity starts.
     */
    @get:Rule(order = 0) val servers = ServersRule()
    // Launches from composition are queued, as on the main thread of the app, not run at once.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val compose = createEmptyComposeRule(StandardTestDispatcher())

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * The backend is shared process-wide, so tests read its accounts and reports and force its
     * next responses through this one object.
     */
    private val backend = LocalServers.backend

    /**
     * Signing out before each test means no test inherits an account from an earlier one.
     */
    @Before
    fun setUp() {
        // A new process has nobody signed in.
        FirebaseAuth.getInstance(FirebaseApp.initializeApp(ctx)!!).signOut()
    }

    /** Signs [email] in the way the app does: a link sent, then used. */
    private fun signIn(email: String) = runBlocking {
        // Sends a link and then uses the last one recorded, which is the link just sent as long as
        // nothing else sends in between.
        CloudAuth.sendEmailLink(ctx, email, EmailLinkPurpose.SIGN_IN)
        CloudAuth.signInWithEmailLink(ctx, email, FirebaseAuth.sentLinks.last().link)
    }

    /**
     * Opens [link] as the phone's mail app does: an ACTION_VIEW that the manifest resolves (the
     * activity scrubs its intent, so no ActivityScenario).
     */
    @Suppress("UNCHECKED_CAST")
    private fun openLink(link: String): ActivityController<Activity> {
        // The BROWSABLE category matches how a link opened from another app is dispatched, so
        // resolution picks the activity the manifest declares for such links.
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        // The target class comes from the manifest rather than being named here, and the !! fails
        // the test if no activity resolves.
        val target = ctx.packageManager.resolveActivity(view, 0)!!.activityInfo.name
        // setup() creates, starts and resumes the activity with the view intent as given.
        return Robolectric.buildActivity(Class.forName(target) as Class<Activity>, view).setup()
    }

    /**
     * Substring matching lets callers wait on just the start of a message, such as a status line
     * with an account appended.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun emailLinkAskedForInTheSheetSignsIn() {
        ActivityScenario.launch(CloudSyncActivity::class.java).use {
            // The first node is taken because more than one node carries the text "Sign in".
            compose.onAllNodesWithText("Sign in")[0].performClick()
            compose.onNodeWithText("Email address").performTextInput("ann@example.com")
            compose.onNodeWithText("Email me a sign-in link").performClick()
            waitForText("Sent. Check your email (and the spam folder).")

            // Opening the link finishes sign-in in its own activity while the sync screen stays
            // open beneath it.
            openLink(FirebaseAuth.sentLinks.last().link).use {
                waitForText("Signed in as ann@example.com.")
            }
            // Back on the sync screen, whose sheet saw the link complete.
            waitForText("Signed in as ann@example.com (")
        }

        assertTrue(CloudAuth.isSignedIn(ctx))
        assertEquals("ann@example.com", CloudAuth.email(ctx))
        // single() also checks that the sign-in created exactly one account on the backend, marked
        // registered.
        assertTrue(backend.accounts.single().registered)
    }

    @Test
    fun wrongLinkShowsWhyItFailed() {
        runBlocking { CloudAuth.sendEmailLink(ctx, "ann@example.com", EmailLinkPurpose.SIGN_IN) }
        // The link's continue URL, as the browser would open it after Firebase's action page, with a code never sent.
        val wrong = Uri.parse(FirebaseAuth.sentLinks.last().link).getQueryParameter("continueUrl")!!
            .replace(Regex("oobCode=[^&]+"), "oobCode=not-sent")

        // A continue URL whose code was never sent must end on the expired-link message and leave
        // nobody signed in.
        openLink(wrong).use {
            waitForText(EmailLinkErrors.EXPIRED)
        }

        assertFalse(CloudAuth.isSignedIn(ctx))
    }

    /**
     * Builds CloudUploadWorker with only the report id as input and calls doWork directly, so the
     * test gets the worker's own Result with no scheduling or retries.
     */
    private suspend fun runUpload(id: Long): ListenableWorker.Result =
        TestListenableWorkerBuilder<CloudUploadWorker>(ctx)
            .setInputData(workDataOf(CloudUploadWorker.KEY_REPORT_ID to id))
            .build().doWork()

    @Test
    fun refusedUploadFails() = runBlocking {
        val app = App.init(ctx)
        signIn("ann@example.com")
        CloudPrefs(ctx).setRecording(true, 0)
        val id = app.db.insert(testReport())
        // Refused again after the one token refresh.
        repeat(2) { backend.forceNext("/api/v1/reports", 401) }

        // A refused upload ends in failure() rather than retry(), so the work would not run again,
        // and the backend stores nothing.
        assertEquals(ListenableWorker.Result.failure(), runUpload(id))

        assertTrue(CloudPrefs(ctx).lastStatus!!.endsWith("Upload refused — sign in again (401)"))
        assertTrue(backend.reports.isEmpty())
    }

    @Test
    fun serverErrorRetries() = runBlocking {
        val app = App.init(ctx)
        signIn("ann@example.com")
        CloudPrefs(ctx).setRecording(true, 0)
        val id = app.db.insert(testReport())
        // A single forced 503 is enough to make the one run fail on the server side.
        backend.forceNext("/api/v1/reports", 503)

        // A server error gives retry() and leaves no synced fingerprint for the report, so a later
        // run still uploads it.
        assertEquals(ListenableWorker.Result.retry(), runUpload(id))

        assertTrue(CloudPrefs(ctx).lastStatus!!.contains("Upload will retry"))
        assertNull(CloudPrefs(ctx).syncedFingerprint(id))
    }

    @Test
    fun profileIsPairedWithTheAccount() = runBlocking {
        signIn("ann@example.com")
        val api = CloudApi(ctx)
        val local = ProfileFields(name = "Ann Lee", phone = "0400 000 000")

        // firstLink compares the local fields with the account parsed from /me, and the !! on push
        // asserts that the plan has something to send up.
        val plan = ProfileSync.firstLink(local, AccountProfile.parse(api.getMe()))
        plan.push!!.let { api.patchProfile(it.name, it.phone, it.email) }

        val account = AccountProfile.parse(api.getMe())
        assertEquals("Ann Lee", account.fields.name)
        assertEquals("0400 000 000", account.fields.phone)
        // Checking the backend's own record shows that the patch reached the server, not only that
        // the parsed reply looks right.
        assertEquals("Ann Lee", backend.accounts.single().displayName)
    }

    @Test
    fun syncScreenShowsTheAccountAndTheLastStatus() {
        signIn("ann@example.com")
        CloudPrefs(ctx).setRecording(true, System.currentTimeMillis())
        // The status is written straight into the prefs, and the screen must show it word for
        // word.
        CloudPrefs(ctx).lastStatus = "09:30 · Uploaded SPC-TEST (sent)"

        ActivityScenario.launch(CloudSyncActivity::class.java).use {
            compose.onNodeWithText("Signed in as ann@example.com", substring = true).assertExists()
            // The recording that was turned on above must show as On.
            compose.onNodeWithText("On").assertExists()
            compose.onNodeWithText("09:30 · Uploaded SPC-TEST (sent)").assertExists()
        }
    }

    /** The app's view model behind MainActivity. */
    private fun ActivityScenario<MainActivity>.vm(): ReportViewModel {
        // lateinit is safe because onActivity runs the block before it returns.
        lateinit var vm: ReportViewModel
        // Taking the view model from the activity as owner gives the test the same instance the
        // activity's screens use, so it reads and drives their live state.
        onActivity { vm = ViewModelProvider(it)[ReportViewModel::class.java] }
        return vm
    }

    private fun waitForDescription(description: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Taps the control described as [description] once the screen shows it. */
    private fun tap(description: String) {
        // The test waits first because the control may appear only after queued work has run.
        waitForDescription(description)
        compose.onNodeWithContentDescription(description).performClick()
    }

    @Test
    fun accountIsSignedInFromTheSettingsAndOut() {
        // The account is seeded before sign-in, so /me returns the display name and public
        // nickname set here.
        backend.seedAccount("email:ann@example.com").apply { displayName = "Ann Lee"; publicName = "annie" }
        ActivityScenario.launch(MainActivity::class.java).use { app ->
            val vm = app.vm()
            compose.onNodeWithText("You're not signed in").assertExists()
            // Opens the report list through the view model instead of by tapping.
            compose.runOnIdle { vm.openReportList() }
            tap("AI settings")
            waitForText("Your account")
            // Below the AI settings; the click action needs no scrolling (scrolls wait on the queued launches).
            compose.onNodeWithContentDescription("Sign in with a magic link").performSemanticsAction(SemanticsActions.OnClick)
            waitForText("Email address")
            compose.onNodeWithText("Email address").performTextInput("ann@example.com")
            compose.onNodeWithText("Email me a sign-in link").performClick()
            waitForText("Sent. Check your email")
            // The link is pasted into the sheet's field instead of being opened, so sign-in
            // completes inside MainActivity.
            compose.onNodeWithText("Sign-in link").performTextInput(FirebaseAuth.sentLinks.last().link)
            // Below the link's lines in the field.
            compose.onNodeWithText("Use link").performSemanticsAction(SemanticsActions.OnClick)

            // The account from /me: its verified address to report with, and its public nickname.
            waitForDescription("Public nickname: annie")
            compose.onNodeWithText("Verified emails and sign-in methods").assertExists()
            // After sign-in, the view model's profile takes its name and email from the account.
            compose.runOnIdle { assertEquals(listOf("Ann Lee", "ann@example.com"), vm.state.value.profile.let { listOf(it.name, it.email) }) }

            // The first Back returns from the settings to the report list, and the second leaves
            // the list for the screen that offers Sign out.
            tap("Back")
            waitForText("My reports")
            tap("Back")
            tap("Sign out")
            waitForText("You're not signed in")
        }
        // Checked after the scenario has closed, so the sign-out has to outlast the activity.
        assertFalse(CloudAuth.isSignedIn(ctx))
    }

    @Test
    fun differingDetailsAskAndKeepingMineUpdatesTheAccount() {
        // The account's name is set to differ from the local name written next, which is what
        // raises the question.
        val account = backend.seedAccount("email:ann@example.com").apply { displayName = "Ann Smith" }
        ActivityScenario.launch(MainActivity::class.java).use { app ->
            val vm = app.vm()
            // The local name is written straight into the view model's state, so that the two
            // names differ once sign-in completes.
            compose.runOnIdle { vm._state.update { it.copy(profile = it.profile.copy(name = "Ann Lee")) } }
            signIn("ann@example.com")
            // signIn works outside the UI, so this call runs by hand what the app does after a
            // sign-in.
            compose.runOnIdle { vm.onSignedIn() }

            waitForText("Account details changed")
            // The dialog shows the account's details next to the local ones.
            compose.onNodeWithText("Ann Smith · ann@example.com").assertExists()
            compose.onNodeWithText("Keep mine").performClick()
            // Choosing the local details patches the account: the first wait sees the new name on
            // the backend, and the second sees the dialog close.
            compose.waitUntil(10_000) { account.displayName == "Ann Lee" }
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Account details changed")).fetchSemanticsNodes().isEmpty() }
        }
    }
}
