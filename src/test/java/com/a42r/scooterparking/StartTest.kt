/*
 * Launches MainActivity under Robolectric, with native graphics on a fixed 360 by 640 dp screen,
 * and checks what it first shows. Each test goes through launch(), which keeps the scenario so
 * that tearDown can close it. The tests cover three cases: a plain start on the wizard's first
 * step, a start intent that names a saved draft, and back navigation from a screen opened from the
 * wizard.
 */
package com.a42r.scooterparking

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.a42r.scooterparking.data.ReportStatus
import com.a42r.scooterparking.domain.AiDrafts
import com.a42r.scooterparking.domain.App
import com.a42r.scooterparking.ui.ServersRule
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * "Start" the app (README's start command): with the local servers running, launches MainActivity
 * and saves a screenshot of what it shows under target/screenshots/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartTest {
    /**
     * Order 0 makes the servers the outer rule, so they are running before the activity starts and
     * stay up until it has closed.
     */
    @get:Rule(order = 0) val servers = ServersRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Null until launch() runs, so tearDown closes only a scenario that was actually started.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun tearDown() { scenario?.close() }

    /**
     * Waiting for idle lets the first composition settle before any test looks for nodes.
     */
    private fun launch(intent: Intent = Intent(ctx, MainActivity::class.java)) {
        scenario = ActivityScenario.launch(intent)
        compose.waitForIdle()
    }

    @Test
    fun startOpensTheWizardOnItsFirstStep() {
        launch()
        compose.onNodeWithText("Add photos").assertExists()
        compose.onNodeWithText("Step 1 of 5").assertExists()
        // Runs on the activity, and the printed path is the file that saveScreenshot returns.
        scenario!!.onActivity { println("Screenshot: " + it.saveScreenshot("start").absolutePath) }
    }

    @Test
    fun aDraftNamedInOpenDraftOpensThatDraft() {
        // The id returned by the insert is what the intent carries, so the activity must read the
        // draft from the same database that App.init opened here.
        val id = runBlocking {
            App.init(ctx).db.insert(testReport("SPC-DRAFT", ReportStatus.DRAFT).copy(addressRoad = "Flinders Lane"))
        }
        launch(Intent(ctx, MainActivity::class.java).putExtra(AiDrafts.EXTRA_OPEN_DRAFT, id))
        // The draft's road appears only once the draft has loaded, so the test polls for up to
        // five seconds rather than checking once.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Flinders Lane", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Add photos").assertDoesNotExist()
    }

    @Test
    fun backFromAScreenReturnsWhereItWasOpenedFrom() {
        launch()
        compose.onNodeWithContentDescription("Why AI analysis isn't available").performClick()
        compose.onNodeWithText("AI settings").performClick()
        compose.onNodeWithText("Add photos").assertDoesNotExist()
        // Back goes through the dispatcher, as a system back would, and must return to the
        // wizard's first step.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("Add photos").assertExists()
    }
}
