package com.a42r.scooterparking.ui.wizard

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.a42r.scooterparking.domain.App
import com.a42r.scooterparking.ui.AiPhotoCheck
import com.a42r.scooterparking.ui.AnalyzingScreen
import com.a42r.scooterparking.ui.ReportViewModel
import com.a42r.scooterparking.ui.ReportViewModel.Screen
import com.a42r.scooterparking.ui.replaceFlaggedPhoto
import com.a42r.scooterparking.ui.rerunPhotoCheck
import com.a42r.scooterparking.ui.theme.PgTheme
import com.a42r.scooterparking.writeTestPhoto
import com.sun.net.httpserver.HttpHandler
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.LocalServers
import stubs.StubServer

/** The wizard's photo and AI steps, hosted with a real view model against the local stand-ins. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class WizardTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    // The manifest has no plain ComponentActivity to host the steps: it is added before the launch.
    @get:Rule(order = 0) val host = object : ExternalResource() {
        override fun before() { shadowOf(ctx.packageManager).addActivityIfNotPresent(ComponentName(ctx, ComponentActivity::class.java)) }
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()

    @Before
    fun setUp() {
        LocalServers.start()
        LocalServers.reset()
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
    }

    private fun model(key: String? = "sk-or-test"): ReportViewModel {
        App.init(ctx).securePrefs.openRouterKey = key
        return ReportViewModel(ctx as Application)
    }

    /** A photo taken with the system camera: TakePicture's result goes to addCameraPhotoResult. */
    private fun shoot(vm: ReportViewModel): File = writeTestPhoto(vm.newCaptureFile()).also { vm.addCameraPhotoResult(it) }

    private fun show(content: @Composable () -> Unit) = rule.setContent { PgTheme(content) }

    private fun await(what: (ReportViewModel.UiState) -> Boolean, vm: ReportViewModel) =
        // Replies from the stand-ins resume on the main looper, which only runs when idled.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); what(vm.state.value) }

    private fun analysed(vm: ReportViewModel) = await({ it.screen == Screen.Confirm && !it.idPassPending && !it.reanalyzing }, vm)

    @Test
    fun photosComeFromCameraAndGalleryAndOneIsRemoved() {
        val vm = model()
        val opened = mutableListOf<PhotoSource>()
        show { val s by vm.state.collectAsState(); PhotosStep(vm, s, true, { opened += it }, { _, _ -> }) }
        rule.onNodeWithText("Take photos").performClick()
        rule.onNodeWithText("Choose from gallery").performClick()
        assertEquals(listOf(PhotoSource.CAMERA, PhotoSource.GALLERY), opened)

        val shot = shoot(vm)
        vm.addPickedImages(listOf(Uri.fromFile(writeTestPhoto(File(ctx.cacheDir, "picked.jpg")))))
        await({ it.photoFiles.size == 2 }, vm)
        rule.onNodeWithText("Photos (2)").assertExists()

        rule.onNodeWithContentDescription("Remove photo 1").performClick()
        rule.onNodeWithContentDescription("Yes, remove photo 1").performClick()
        rule.onNodeWithText("Photos (1)").assertExists()
        assertFalse(shot in vm.state.value.photoFiles)
        assertTrue(vm.state.value.photoFiles.single().name.startsWith("picked_"))
        // A camera the user backed out of leaves an empty file: nothing is added.
        vm.addCameraPhotoResult(vm.newCaptureFile().apply { writeText("") })
        assertEquals(1, vm.state.value.photoFiles.size)
    }

    @Test
    fun photosAreAnalysedWithAiAndReCheckedAfterAnotherPhoto() {
        val vm = model()
        repeat(2) { shoot(vm) }
        vm.chooseAnalyse()
        analysed(vm)
        val facts = WizardFacts.of(vm.state.value, true)
        assertEquals(listOf("Lime", "B3567"), SummaryChips.features(facts).take(2).map { it.value })
        assertEquals(ChipState.OK, SummaryChips.operator(facts).state)

        // A photo added since: Next on the photos step re-checks, and the summary says what changed.
        LocalServers.openRouter.deviceId = "B4321"
        shoot(vm)
        val review = mutableStateOf(false)
        next(WizardStep.PHOTOS, WizardFacts.of(vm.state.value, true), vm, mutableStateOf(vm.state.value), review)
        assertTrue(vm.state.value.reanalyzing)
        analysed(vm)
        assertEquals("B4321", vm.state.value.deviceId)
        assertTrue("device ID" in vm.state.value.aiUpdated)
        assertEquals(3, vm.state.value.analysedPhotos!!.size)
        assertEquals(WizardStep.ANALYSE, vm.state.value.wizardStep)
    }

    @Test
    fun photoCheckRetriesAndReplacesTheFlaggedPhoto() {
        LocalServers.openRouter.deviceId = null
        val vm = model()
        val photos = List(2) { shoot(vm) }
        vm.chooseAnalyse()
        analysed(vm)
        var camera = 0
        val adders = PhotoAdders(camera = { camera++ }, gallery = {})
        show {
            val s by vm.state.collectAsState()
            AiPhotoCheck(s.aiCheck, false, s.reanalyzing, { vm.rerunPhotoCheck(adders) }, { vm.replaceFlaggedPhoto(adders) }, {})
        }
        rule.onNodeWithText("The vehicle ID can't be read for sure.").assertExists()

        val calls = LocalServers.openRouter.chats.size
        rule.onNodeWithText("Check again").performClick()
        analysed(vm)
        assertTrue(LocalServers.openRouter.chats.size > calls)

        rule.onNodeWithText("Replace photo").performClick()
        val flagged = vm.state.value.replacing!!
        assertEquals(1, camera)
        val fresh = shoot(vm)
        assertEquals(photos.map { if (it == flagged) fresh else it }, vm.state.value.photoFiles)
    }

    @Test
    fun withoutAKeyTheReportIsFilledInByHand() {
        val vm = model(key = null)
        shoot(vm)
        show { AnalyzingScreen(vm) }
        vm.chooseAnalyse()
        rule.onNodeWithText("AI analysis needs your OpenRouter account", substring = true).assertExists()
        rule.onNodeWithText("Fill in the report yourself").performClick()
        val s = vm.state.value
        assertEquals(Screen.Confirm, s.screen)
        assertTrue(s.manualEntry)
        // The wizard stood on the AI step; by hand it goes on at the location.
        assertEquals(WizardStep.LOCATION, WizardFlow.coerce(WizardStep.ANALYSE, WizardFacts.of(s, vm.aiReady(s))))
        assertTrue(LocalServers.openRouter.chats.isEmpty())
    }

    @Test
    fun aCancelledAnalysisLeavesThePhotosAsTheyWere() {
        val vm = model()
        shoot(vm)
        // The stand-in holds its answer until the analysis is cancelled.
        val slot = StubServer.portSlot(18081)
        val real = slot.get()
        val gate = CountDownLatch(1)
        slot.set(HttpHandler { gate.await(10, TimeUnit.SECONDS); real.handle(it) })
        try {
            show { AnalyzingScreen(vm) }
            vm.chooseAnalyse()
            rule.onNodeWithText("Reading 1 photos with AI…").assertExists()
            rule.onNodeWithText("Cancel").performClick()
        } finally {
            gate.countDown()
            slot.set(real)
        }
        rule.waitUntil(10_000) { LocalServers.openRouter.chats.isNotEmpty() }
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        val s = vm.state.value
        assertEquals(Screen.Capture, s.screen)
        assertFalse(s.analyzing)
        assertEquals(null, s.aiCheck)
        // The reply was dropped: no ID pass followed it.
        assertEquals(1, LocalServers.openRouter.chats.size)
    }

    @Test
    fun nextAndBackWalkTheStepsOfAManualReport() {
        val vm = model(key = null)
        shoot(vm)
        val review = mutableStateOf(false)
        fun facts() = WizardFacts.of(vm.state.value, false)
        fun goNext() = next(vm.state.value.wizardStep, facts(), vm, mutableStateOf(vm.state.value), review)
        fun goBack() = back(false, vm, vm.state.value.wizardStep, facts(), review)

        goNext()  // no AI: the photos step skips the analysis
        assertEquals(Screen.Confirm to WizardStep.LOCATION, vm.state.value.screen to vm.state.value.wizardStep)
        goNext()
        assertEquals(WizardStep.OPERATOR, vm.state.value.wizardStep)
        goNext()  // not off-port: straight to review
        assertEquals(WizardStep.REVIEW, vm.state.value.wizardStep)
        goBack()
        assertEquals(WizardStep.PROBLEMS, vm.state.value.wizardStep)
        // Edited from review: a step without blockers comes back to review.
        vm.adjustLocation(-37.81, 144.96)
        SetWizardStepLambda(vm, review)(WizardStep.LOCATION)
        goNext()
        assertEquals(WizardStep.REVIEW to false, vm.state.value.wizardStep to review.value)
        repeat(5) { goBack() }
        assertEquals(WizardStep.PHOTOS, vm.state.value.wizardStep)
        assertEquals(WizardStep.REVIEW, WizardSteps.next(WizardStep.OPERATOR, offPort = false, manual = true))
        assertEquals(WizardStep.LOCATION, WizardSteps.next(WizardStep.PHOTOS, offPort = false, manual = true))
    }

    @Test
    fun theMenuSwitchesToTheClassicForm() {
        val vm = model()
        val menu = mutableStateOf(true)
        show { DropdownMenu(expanded = menu.value, onDismissRequest = ReportWizardMenuClose(menu)) { with(ReportWizardMenuItems(vm, menu)) { invoke() } } }
        rule.onNodeWithText("Classic mode").performClick()
        assertFalse(vm.state.value.wizardMode)
        assertFalse(menu.value)
    }
}
