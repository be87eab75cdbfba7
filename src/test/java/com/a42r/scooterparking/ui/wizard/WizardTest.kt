package com.a42r.scooterparking.ui.wizard

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.camera.core.ImageCapture
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.a42r.scooterparking.MainActivity
import com.a42r.scooterparking.domain.App
import com.a42r.scooterparking.saveScreenshot
import com.a42r.scooterparking.ui.PhotoSaveCallback
import com.a42r.scooterparking.ui.ReportViewModel
import com.a42r.scooterparking.ui.ReportViewModel.Screen
import com.a42r.scooterparking.ui.ServersRule
import com.a42r.scooterparking.writeTestPhoto
import com.sun.net.httpserver.HttpHandler
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.LocalServers
import stubs.StubServer

/** The wizard's photo and AI steps, from the app's start (MainActivity) against the local stand-ins. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class WizardTest {
    @get:Rule(order = 0) val servers = ServersRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: MainActivity
    /**
     * Looked up on each use; the provider hands back the activity's same ViewModel.
     */
    private val vm get() = ViewModelProvider(activity)[ReportViewModel::class.java]
    /**
     * How many chat requests the local OpenRouter server has taken so far.
     */
    private val chats get() = LocalServers.openRouter.chats.size

    private companion object {
        // The framework's (hidden) extras of a permission request and its answer.
        const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        const val PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"
    }

    @After
    fun tearDown() { if (::scenario.isInitialized) scenario.close() }

    /** Starts the app with [key] as the OpenRouter key. */
    private fun launch(key: String? = "sk-or-test") {
        App.init(ctx).securePrefs.openRouterKey = key
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { activity = it }
        // The start asks for the location; refused unless a test granted it.
        if (!vm.requestFineLocation()) {
            // Fine and coarse are asked together, in this order; answer() checks the exact list.
            answer(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, granted = false)
        }
        compose.waitForIdle()
    }

    private fun screenshot(name: String) {
        compose.waitForIdle()
        scenario.onActivity { it.saveScreenshot(name) }
    }

    /** The system back: the step's handler as the last composition left it. */
    private fun pressBack() {
        compose.waitForIdle()
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    /** Replies from the stand-ins resume on the main looper, which only runs when idled. */
    private fun await(what: (ReportViewModel.UiState) -> Boolean) =
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); what(vm.state.value) }

    /**
     * Matches the label as text or content description, so icon buttons work too; it must match
     * exactly one node.
     */
    private fun tap(label: String) = compose.onNode(hasText(label) or hasContentDescription(label)).performClick()

    /** A control further down a step's scrolling column. */
    private fun tapBelow(label: String) = compose.onNodeWithText(label).performScrollTo().performClick()

    /** The user's answer in the permission dialog the app opened for [permissions]. */
    private fun answer(vararg permissions: String, granted: Boolean) {
        // Takes the next started intent off the queue; the permission request must be the next
        // one.
        val ask = shadowOf(activity).nextStartedActivityForResult
        assertEquals(permissions.toList(), ask.intent.getStringArrayExtra(PERMISSION_NAMES)?.toList())
        // The shadow grant comes before the result, so permission checks agree with the answer.
        if (granted) shadowOf(activity.application).grantPermissions(*permissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, Intent()
            .putExtra(PERMISSION_NAMES, permissions).putExtra(PERMISSION_RESULTS, IntArray(permissions.size) { result }))
        compose.waitForIdle()
    }

    /** Taps [button] and picks [n] pictures in the system picker (the media location is refused). */
    private fun fromGallery(n: Int, button: String = "Choose from gallery") {
        val before = vm.state.value.photoFiles.size
        tap(button)
        // The gallery button asks for the media location first; the picker opens only after that
        // answer.
        answer(Manifest.permission.ACCESS_MEDIA_LOCATION, granted = false)
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        // The count before picking keeps names apart across picks, e.g. "gallery/1-0.jpg".
        val uris = List(n) { Uri.fromFile(writeTestPhoto(File(ctx.cacheDir, "gallery/$before-$it.jpg"))) }
        // Several picks come as one ClipData: the first URI, then the rest as items.
        val picked = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().apply { clipData = picked })
        await { it.photoFiles.size == before + n }
    }

    /**
     * The in-app camera's shot. Robolectric has no camera for CameraX, so the shutter's save
     * callback is handed the file as CameraX would have written it.
     */
    private fun shoot() {
        // The results carry no saved URI, so the callback goes by the file it was given.
        PhotoSaveCallback(vm, writeTestPhoto(vm.newCaptureFile()), null).onImageSaved(ImageCapture.OutputFileResults(null))
        compose.waitForIdle()
    }

    /** The system camera (TakePicture) answers: with a photo written where the app asked, or cancelled. */
    private fun systemCamera(shot: Boolean) {
        val camera = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        if (shot) {
            // EXTRA_OUTPUT is where the app asked the camera to write; the photo's bytes are
            // copied there.
            val out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            val photo = writeTestPhoto(File(ctx.cacheDir, "camera.jpg"))
            ctx.contentResolver.openOutputStream(out)!!.use { it.write(photo.readBytes()) }
        }
        // A cancel sends no data intent.
        shadowOf(activity).receiveResult(camera.intent, if (shot) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        compose.waitForIdle()
    }

    private fun analyse() {
        fromGallery(2)
        tap("Analyse with AI")
        // Waits out the first analysis, the ID pass and any re-analysis.
        await { it.screen == Screen.Confirm && !it.analyzing && !it.idPassPending && !it.reanalyzing }
    }

    @Test
    fun photosComeFromCameraAndGalleryAndOneIsRemoved() {
        launch()
        tap("Take photos")
        // Granting the camera opens the in-app camera layer.
        answer(Manifest.permission.CAMERA, granted = true)
        compose.onNodeWithContentDescription("Close the camera").assertExists()
        // Robolectric has no camera to bind: the layer says so, and the rest of it works on.
        await { it.transientError == "No camera is available here." }
        compose.onNodeWithText("No camera is available here.").assertExists()
        shoot()
        shoot()
        compose.onNodeWithText("Shot 3").assertExists()
        val shots = vm.state.value.photoFiles
        // From the camera layer to the gallery.
        fromGallery(1)
        compose.onNodeWithText("Photos (3)").assertExists()
        screenshot("wizard-photos")

        compose.onNodeWithContentDescription("Remove photo 1").performClick()
        compose.onNodeWithContentDescription("Yes, remove photo 1").performClick()
        compose.onNodeWithText("Photos (2)").assertExists()
        // With photo 1 gone, the second shot moves to the front.
        assertEquals(shots.drop(1), vm.state.value.photoFiles.take(1))
        // Gallery picks are copied under names starting "picked_".
        assertTrue(vm.state.value.photoFiles.last().name.startsWith("picked_"))
    }

    @Test
    fun photosAreAnalysedWithAiIntoTheSummaryChips() {
        launch()
        analyse()
        compose.onNodeWithContentDescription("Step 2 of 6: Your report").assertExists()
        compose.onNodeWithContentDescription("Operator: Lime", substring = true).assertExists()
        compose.onNodeWithContentDescription("Vehicle ID: B3567", substring = true).assertExists()
        screenshot("wizard-summary")
        // Both photos went into the first analysis request.
        assertEquals(2, LocalServers.openRouter.chats.first().images)
        // The operator and problem chips open the photos the analysis tagged "operator logo" and "obstruction".
        for ((chip, photo) in listOf("Operator: Lime" to "Photo 2 of 2", "Problem shown:" to "Photo 1 of 2")) {
            compose.onNode(hasText("Photo") and hasAnyAncestor(hasContentDescription(chip, substring = true))).performClick()
            // The Close beside "Photo n of 2" proves which photo the chip opened, and shuts the
            // viewer for the next one.
            compose.onNode(hasContentDescription("Close") and hasAnySibling(hasText(photo))).performClick()
        }
    }

    @Test
    fun aPhotoAddedSinceIsReCheckedAndThePhotoCheckRetriesAndReplaces() {
        // With no device ID in the answer the ID is unsure, which brings up the check-again and
        // replace controls.
        LocalServers.openRouter.deviceId = null
        launch()
        analyse()
        compose.onNodeWithText("The vehicle ID can't be read for sure.").performScrollTo()
        // More calls than before, not one more, since a re-check may send several requests.
        val calls = chats
        tapBelow("Check again")
        await { !it.reanalyzing && !it.idPassPending }
        assertTrue(chats > calls)

        // Replace: a cancelled camera leaves the photos as they were; a shot takes the flagged one's place.
        val photos = vm.state.value.photoFiles
        tapBelow("Replace photo")
        systemCamera(shot = false)
        assertEquals(photos, vm.state.value.photoFiles)
        tapBelow("Replace photo")
        // Read before the shot, since the replaced photo leaves the list.
        val flagged = vm.state.value.replacing!!
        systemCamera(shot = true)
        // Still 2: the shot replaced a photo instead of adding one.
        assertEquals(2, vm.state.value.photoFiles.size)
        assertFalse(flagged in vm.state.value.photoFiles)

        // Another photo on the photos step: Next re-checks, and the summary says what changed.
        LocalServers.openRouter.deviceId = "B4321"
        pressBack()
        // On the photos step the gallery button is labelled "From gallery".
        fromGallery(1, "From gallery")
        tap("Re-check with AI")
        await { it.wizardStep == WizardStep.ANALYSE && !it.reanalyzing && !it.idPassPending }
        compose.onNodeWithText("Updated: device ID", substring = true).assertExists()
        compose.onNodeWithContentDescription("Vehicle ID: B4321", substring = true).assertExists()
        // The re-check covers all three photos.
        assertEquals(3, vm.state.value.analysedPhotos!!.size)
    }

    @Test
    fun withoutAKeyTheReportIsFilledInByHand() {
        // Without a key there is no summary step, so 5 steps instead of 6.
        launch(key = null)
        fromGallery(1)
        compose.onNodeWithText("AI analysis isn't available").assertExists()
        tap("Manual report / Add comment")
        compose.onNodeWithContentDescription("Step 2 of 5: Location").assertExists()
        assertTrue(vm.state.value.manualEntry)
        // No request ever reached OpenRouter.
        assertEquals(0, chats)
    }

    @Test
    fun aCancelledAnalysisLeavesThePhotosAsTheyWere() {
        launch()
        fromGallery(1)
        // The stand-in holds its answer until the analysis is cancelled.
        val slot = StubServer.portSlot(18081)
        val real = slot.get()
        val gate = CountDownLatch(1)
        // The handler blocks the reply for up to 10 s, long enough to tap Cancel.
        slot.set(HttpHandler { gate.await(10, TimeUnit.SECONDS); real.handle(it) })
        try {
            tap("Analyse with AI")
            compose.onNodeWithText("Reading 1 photos with AI…").assertExists()
            tap("Cancel")
        } finally {
            // In finally so a failed tap still frees the server thread and restores the handler.
            gate.countDown()
            slot.set(real)
        }
        // The held request reaches the server once released.
        compose.waitUntil(10_000) { chats > 0 }
        // Gives a late reply time to arrive, so a reply that was wrongly kept would show below.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        compose.onNodeWithText("Photos (1)").assertExists()
        val s = vm.state.value
        // Back on capture, with no AI check left.
        assertEquals(Screen.Capture to null, s.screen to s.aiCheck)
        // The reply was dropped: no ID pass followed it.
        assertEquals(1, chats)
    }

    @Test
    fun nextAndBackWalkTheSteps() {
        // Granted before launch, so launch() meets no location dialog and the fix is read.
        shadowOf(ctx as android.app.Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(ctx.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = -37.8136; longitude = 144.9631; accuracy = 5f; time = System.currentTimeMillis() })
        launch()
        analyse()
        // From the summary through the steps and back, as the top bar names them.
        for ((button, title) in listOf(
            "Adjust details" to "Step 3 of 6: Location",
            "Next" to "Step 4 of 6: Operator & device ID",
            "Next" to "Step 6 of 6: Review & send",  // not off-port: no problems step on the way
            "Back" to "Step 5 of 6: Problems & details",
            "Back" to "Step 4 of 6: Operator & device ID",
            "Back" to "Step 3 of 6: Location",
            "Back" to "Step 2 of 6: Your report",
        )) {
            tap(button)
            compose.onNodeWithContentDescription(title).assertExists()
        }
        // Back from the summary to the photos; Next goes back to the summary without a new analysis.
        val calls = chats
        pressBack()
        compose.onNodeWithContentDescription("Step 1 of 6: Add photos").assertExists()
        tap("Next")
        compose.onNodeWithContentDescription("Step 2 of 6: Your report").assertExists()
        assertEquals(calls, chats)
    }

    @Test
    fun theMenuSwitchesToTheClassicForm() {
        launch()
        compose.onNodeWithContentDescription("More options").performClick()
        tap("Classic mode")
        compose.onNodeWithText("Report a scooter").assertExists()
        assertFalse(vm.state.value.wizardMode)
        fromGallery(2)
        // The classic form's button reads "Analyse", not "Analyse with AI".
        tap("Analyse")
        await { it.screen == Screen.Confirm && !it.analyzing && !it.idPassPending }
        // The confirm screen as one page: the steps' fields filled from the analysis.
        compose.onNodeWithText("Problems & details").assertExists()
        compose.onNodeWithText("B3567").assertExists()
        screenshot("wizard-classic")
        tap("Step by step")
        compose.onNodeWithContentDescription("Step 2 of 6: Your report").assertExists()
    }
}
