/*
 * Drives the AI settings screen through the real MainActivity. It checks how the screen handles
 * the OpenRouter key, the model picker, the backup model and the telemetry switch. Each test seeds
 * the OpenRouter server through LocalServers with balances, a model list or forced errors, then
 * opens the settings from the history list. It acts through Compose semantics and checks both the
 * visible text and what SecurePrefs or the view model's state now hold. The servers rule has order
 * 0, so it wraps the compose rule and is running before the activity starts.
 */
package com.a42r.scooterparking.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.a42r.scooterparking.MainActivity
import com.a42r.scooterparking.domain.App
import com.a42r.scooterparking.domain.FallbackPolicy
import com.a42r.scooterparking.domain.KeyDisabled
import com.a42r.scooterparking.domain.KeyProblem
import com.a42r.scooterparking.domain.SecurePrefs
import com.a42r.scooterparking.writeTestPhoto
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.LocalServers
import stubs.OpenRouterServer

/** The AI settings against the OpenRouter stand-in, opened from the history list. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AiSettingsTest {
    @get:Rule(order = 0) val servers = ServersRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Looked up on each access from the activity's ViewModelProvider, so it is the same
     * ReportViewModel the screen uses.
     */
    private val vm get() = ViewModelProvider(compose.activity)[ReportViewModel::class.java]
    private val prefs get() = App.get().securePrefs
    private val openRouter get() = LocalServers.openRouter

    /**
     * Polls for up to 5 seconds until any node shows exactly this text; on timeout it throws,
     * failing the test.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun openSettings() {
        // Switches to the history list on the idle main thread, since the AI settings button is
        // reached from there.
        compose.runOnIdle { vm.openReportList() }
        compose.onNodeWithContentDescription("AI settings").performClick()
        waitFor("AI settings")
    }

    private fun enterKey(key: String) {
        // Targets the editable field labelled OpenRouter key, replaces its whole text and saves,
        // so an earlier key is overwritten rather than appended to.
        compose.onNode(hasSetTextAction() and hasText("OpenRouter key")).performTextReplacement(key)
        compose.onNodeWithText("Save key").performClick()
    }

    @Test
    fun anEnteredKeyIsCheckedWithItsBalance() {
        // The balance is 5.0 credits − 1.5 usage = 3.5, shown as $3.50.
        openRouter.setBalance("sk-or-good", credits = 5.0, usage = 1.5)
        openSettings()
        enterKey("sk-or-good")
        waitFor("Key accepted · balance $3.50")
        assertEquals("sk-or-good", prefs.openRouterKey)
        // hasAiKey in the view model state must follow the saved key.
        compose.runOnIdle { assertTrue(vm.state.value.hasAiKey) }
    }

    @Test
    fun aRefusedKeyShowsItsProblemUntilAGoodKeyReplacesIt() {
        openSettings()
        // A refused key sets the AUTH problem, whose banner and fix text must both show.
        enterKey("revoked")
        waitFor("OpenRouter refused this key.")
        compose.onNodeWithText(KeyProblem.AUTH.banner).assertExists()
        compose.onNodeWithText(KeyProblem.AUTH.fix).assertExists()
        compose.runOnIdle { assertEquals(KeyProblem.AUTH, vm.state.value.keyDisabled?.problem) }

        // A good key saved afterwards must clear both the banner and keyDisabled in the view
        // model.
        enterKey("sk-or-new")
        waitFor("Key accepted · balance $10.00")
        compose.onNodeWithText(KeyProblem.AUTH.banner).assertDoesNotExist()
        compose.runOnIdle { assertNull(vm.state.value.keyDisabled) }
    }

    @Test
    fun aStoredKeyIsCheckedOnOpeningAndCreditsLiftItsGate() {
        // A stored key already gated for CREDITS; a balance of 2.0 is set so that the check on
        // opening finds funds.
        prefs.openRouterKey = "sk-or-funded"
        prefs.keyDisabled = KeyDisabled(KeyProblem.CREDITS, 1L)
        openRouter.setBalance("sk-or-funded", credits = 2.0)
        openSettings()
        waitFor("Key accepted · balance $2.00")
        // The check that runs when the settings open must clear the gate in prefs as well as in
        // the view model.
        assertNull(prefs.keyDisabled)
        compose.runOnIdle { assertNull(vm.state.value.keyDisabled) }
    }

    @Test
    fun modelsAreSearchedAndFilteredAndThePickedOneRunsTheNextAnalysis() {
        // Adds a model whose only input modality is text to the default list; the picker must
        // leave it out.
        openRouter.models = OpenRouterServer.DEFAULT_MODELS +
            OpenRouterServer.Model("x/text-only", "Text Only", "0.000001", "0.000001", 8_000, inputModalities = listOf("text"))
        prefs.openRouterKey = "sk-or-good"
        openSettings()
        // Before anything is picked, the summary names the default model.
        waitFor("Google: Gemini 2.5 Flash · $0.30 / M in")
        compose.onNodeWithText("Model for the analysis").performClick()
        waitFor("Google: Gemma 3 27B (free)")
        compose.onNodeWithText("Text Only").assertDoesNotExist() // can't see photos

        val search = compose.onNode(hasSetTextAction() and hasText("Search models"))
        // Typing gpt narrows the list to matching names.
        search.performTextInput("gpt")
        waitFor("OpenAI: GPT-4o-mini")
        compose.onNodeWithText("Google: Gemma 3 27B (free)").assertDoesNotExist()
        search.performTextClearance()
        // With the search cleared, the Free chip keeps only free models.
        compose.onNodeWithText("Free").performClick()
        compose.onNodeWithText("Google: Gemma 3 27B (free)").assertExists()
        compose.onNodeWithText("OpenAI: GPT-4o-mini").assertDoesNotExist()
        // Recommended combined with Free matches nothing, so the chips narrow the list together
        // rather than as alternatives.
        compose.onNodeWithText("Recommended").performClick()
        compose.onNodeWithText("No matching models.").assertExists()
        // Turning Free off and Paid on leaves only paid models.
        compose.onNodeWithText("Free").performClick()
        compose.onNodeWithText("Paid").performClick()
        compose.onNodeWithText("Google: Gemini 2.5 Flash Lite").assertExists()
        compose.onNodeWithText("Google: Gemma 3 27B (free)").assertDoesNotExist()

        // Picking a model first asks before replacing the current one; only after Replace is the
        // choice saved to prefs.
        compose.onNodeWithText("OpenAI: GPT-4o-mini").performClick()
        compose.onNodeWithText("Replace Google: Gemini 2.5 Flash with OpenAI: GPT-4o-mini?").assertExists()
        compose.onNodeWithText("Replace").performClick()
        waitFor("OpenAI: GPT-4o-mini · $0.15 / M in")
        assertEquals("openai/gpt-4o-mini", prefs.aiModel)

        // Three photos are added through the view model and analysed; the next chat request must
        // use the picked model, and the wait allows 10 seconds for it.
        val photos = (1..3).map { writeTestPhoto(File(App.get().photoStore.photosRoot, "m/p$it.jpg")) }
        compose.runOnIdle {
            photos.forEach { vm.addPhoto(it, null) }
            vm.analyzeSelected()
        }
        compose.waitUntil(10_000) { openRouter.chats.isNotEmpty() }
        assertEquals("openai/gpt-4o-mini", openRouter.chats.first().model)
    }

    @Test
    fun withoutTheModelListThePickerOffersTheOfflineOnes() {
        // The next request to the model list fails with 500, so the picker falls back to a
        // built-in list whose names lack the provider prefix.
        openRouter.forceNext("/api/v1/models", 500)
        openSettings()
        compose.onNodeWithText("Model for the analysis").performClick()
        waitFor("Gemini 2.5 Flash Lite")
        compose.onNodeWithText("GPT-4o mini").assertExists()
    }

    @Test
    fun theBackupModelAndTelemetryAreTurnedOnAndOff() {
        openSettings()
        val auto = "Switch to it without asking"
        val backup = "Use a backup model when the main one is unavailable"
        val telemetry = "Send anonymous AI-availability stats"
        // Each switch writes straight to prefs, which is checked right after the click.
        compose.onNodeWithText(auto).performScrollTo().performClick()
        assertTrue(prefs.fallbackSettings().auto)

        compose.onNodeWithText("Backup model").performScrollTo().performClick()
        waitFor("Google: Gemini 2.5 Flash")
        // Choosing the main model as the backup is accepted but warned about, and the stored
        // backup becomes the default model.
        compose.onNodeWithText("Google: Gemini 2.5 Flash").performClick()
        compose.onNodeWithText("Replace").performClick()
        waitFor("This is your main model, so it won't help when the main model is unavailable.")
        assertEquals(SecurePrefs.DEFAULT_MODEL, prefs.aiFallbackModel)

        // Turning the backup off hides the automatic-switch option; turning it on again resets the
        // backup to FallbackPolicy.DEFAULT_MODEL.
        compose.onNodeWithText(backup).performScrollTo().performClick()
        assertFalse(prefs.fallbackSettings().enabled)
        compose.onNodeWithText(auto).assertDoesNotExist()
        compose.onNodeWithText(backup).performClick()
        assertEquals(FallbackPolicy.DEFAULT_MODEL, prefs.aiFallbackModel)

        // The telemetry switch toggles the stored flag on and then off.
        compose.onNodeWithText(telemetry).performScrollTo().performClick()
        assertTrue(prefs.telemetryEnabled)
        compose.onNodeWithText(telemetry).performClick()
        assertFalse(prefs.telemetryEnabled)
    }
}
