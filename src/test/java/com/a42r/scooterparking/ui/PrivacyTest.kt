/*
 * Starts MainActivity through ActivityScenario and feeds it two checkerboard photos through a
 * faked gallery result. It then checks the photo viewer, the review of the AI's privacy findings,
 * the redaction editor and what happens when a blur fails. The OpenRouter server's privacy map
 * decides which photos the analysis flags. Tests wait on and check the view model's state, and the
 * send test decodes the images actually attached to confirm that only the chosen area was blurred.
 * Because the compose rule is empty, report() launches the scenario and tearDown closes it.
 */
package com.a42r.scooterparking.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.a42r.scooterparking.MainActivity
import com.a42r.scooterparking.domain.App
import com.a42r.scooterparking.domain.NormBox
import com.a42r.scooterparking.domain.PhotoPrivacy
import com.a42r.scooterparking.domain.PrivacyChoice
import com.a42r.scooterparking.domain.PrivacyFinding
import com.a42r.scooterparking.domain.PrivacyType
import com.a42r.scooterparking.ui.ReportViewModel.Screen
import java.io.File
import kotlinx.coroutines.flow.update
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

/** The photo viewer, the privacy review and the redaction editor, from the app's start. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PrivacyTest {
    @get:Rule(order = 0) val servers = ServersRule()
    /**
     * An empty compose rule launches nothing, so each test starts the activity itself and can set
     * prefs, permissions and location first.
     */
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    /**
     * Set by report(); it stays null in the test that builds its own view model, which is why
     * tearDown closes it only if present.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun tearDown() { scenario?.close() }

    /**
     * Reads the current activity through the scenario's callback on each use rather than caching
     * it.
     */
    private val activity: MainActivity get() { lateinit var a: MainActivity; scenario!!.onActivity { a = it }; return a }
    private val vm get() = ViewModelProvider(activity)[ReportViewModel::class.java]

    /** Runs the main looper (the view model's coroutines) until [done]. */
    private fun until(done: () -> Boolean) = compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    /** A 400×300 black and white checkerboard of 8 px squares, which a blur turns grey. */
    private fun checkerboard(f: File): File {
        // Creates the parent directories, since the gallery and photo-store paths may not exist
        // yet.
        f.parentFile!!.mkdirs()
        val bmp = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        // Squares alternate by the parity of x/8 + y/8: pixel (0,0) is black, (8,0) and (0,8) are
        // white, and (8,8) is black again.
        for (y in 0 until 300) for (x in 0 until 400) bmp.setPixel(x, y, if ((x / 8 + y / 8) % 2 == 0) Color.BLACK else Color.WHITE)
        // Saved as JPEG at quality 95, so pixels are only near pure black or white; the colour
        // checks allow for that.
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        return f
    }

    /**
     * Starts the app with an OpenRouter key and the phone's location, and picks two photos in the
     * gallery; with [analysed] the AI reads them, finding what [privacy] names (photo number →
     * "face", "license_plate"), and the user opens the photos step to review them.
     */
    private fun report(analysed: Boolean = true, privacy: Map<Int, List<String>> = emptyMap()): List<File> {
        // Set before the analysis runs, so the server answers with these findings.
        LocalServers.openRouter.privacy = privacy
        // App.init runs before the activity launches, so the stored key is there from the start.
        App.init(ctx).securePrefs.openRouterKey = "sk-or-test"
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_MEDIA_LOCATION, Manifest.permission.CAMERA)
        // A current GPS fix with 8 m accuracy at a fixed position gives the report a location.
        shadowOf(ctx.getSystemService(LocationManager::class.java)).setLastKnownLocation(
            LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = -37.8136; longitude = 144.9631; accuracy = 8f; time = System.currentTimeMillis() },
        )
        scenario = ActivityScenario.launch(Intent(ctx, MainActivity::class.java))
        val photos = (1..2).map { checkerboard(File(ctx.cacheDir, "gallery/p$it.jpg")) }
        compose.onNodeWithText("Choose from gallery").performClick()
        // The gallery button starts an activity for a result; the test captures that intent and
        // answers it with both photos in one ClipData, as a multi-select does.
        val picker = shadowOf(activity).nextStartedActivityForResult
        val picked = Intent().apply { clipData = ClipData.newRawUri(null, Uri.fromFile(photos[0])).apply { addItem(ClipData.Item(Uri.fromFile(photos[1]))) } }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, picked)
        // Waits until the view model holds both photos.
        until { vm.state.value.photoFiles.size == 2 }
        if (analysed) {
            compose.onNodeWithText("Analyse with AI").performClick()
            // Waits for the Confirm screen and for the ID pass to finish, so the privacy findings
            // are in the state before the photos step opens.
            until { vm.state.value.screen == Screen.Confirm && !vm.state.value.idPassPending }
            // "Faces or number plates to review" leads to the photos step.
            compose.onNodeWithText("Faces or number plates to review").assertExists()
            compose.onNodeWithText("Add photos").performClick()
        }
        // Returns the view model's photo files, not the gallery files, which are the paths the
        // privacy state is keyed by.
        return vm.state.value.photoFiles
    }

    /**
     * The review state for one photo, keyed by absolute path; getValue throws if the photo has no
     * entry.
     */
    private fun privacy(f: File) = vm.state.value.privacy.getValue(f.absolutePath)

    /**
     * Matches a node whose state description is exactly the given zoom text.
     */
    private fun zoom(state: String) = SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, state)

    /**
     * Red channel of the pixel at a fractional position; on the black and white checkerboard, red
     * follows the grey level, so near 0 or 255 means untouched and a middle value means blurred.
     */
    private fun red(b: Bitmap, x: Float, y: Float) = Color.red(b.getPixel((b.width * x).toInt(), (b.height * y).toInt()))

    @Test
    fun aPhotoOpensInTheViewerAndZooms() {
        report(analysed = false)
        // The in-app camera lists the photos taken so far; a tap opens one.
        compose.onNodeWithText("Take photo").performClick()
        // The camera screen lists thumbnails; the test waits until the first one appears.
        until { compose.onAllNodesWithContentDescription("Photo 1").fetchSemanticsNodes().isNotEmpty() }
        // Its lower left: the X to remove it sits top right.
        compose.onNodeWithContentDescription("Photo 1").performTouchInput { click(Offset(width * 0.25f, height * 0.8f)) }
        val photo = compose.onNodeWithContentDescription("Photo 1 of 2")
        until { compose.onAllNodes(zoom("Not zoomed")).fetchSemanticsNodes().isNotEmpty() }
        // A double tap must zoom to 250%, and moving to the next photo must show it unzoomed.
        photo.performTouchInput { doubleClick() }
        compose.waitForIdle()
        photo.assert(zoom("Zoomed to 250%"))
        compose.onNodeWithContentDescription("Next photo").performClick()
        compose.onNodeWithContentDescription("Photo 2 of 2").assert(zoom("Not zoomed"))
    }

    @Test
    fun findingsAreReviewedOneBlurredOneKeptAndTheBlurredPhotoIsSent() {
        // Photo 1 gets a face finding and photo 2 a plate finding.
        val (face, plate) = report(privacy = mapOf(1 to listOf("face"), 2 to listOf("license_plate")))
        assertEquals(PrivacyType.FACE, privacy(face).flagged.single().type)
        compose.onNodeWithContentDescription("Review photo 1").performClick()
        // Photo 1 is blurred; for photo 2 the original is shown first, and then it is kept as is.
        compose.onNodeWithText("Blur").performClick()
        compose.onNodeWithContentDescription("Review photo 2").performScrollTo().performClick()
        compose.onNodeWithContentDescription("Show original").performClick()
        compose.onNodeWithContentDescription("Photo 2 as taken").assertIsDisplayed()
        compose.onNodeWithText("Keep as is").performClick()
        compose.onNodeWithText("Shows a car number plate — sent as is").assertExists()
        assertEquals(PrivacyChoice.BLUR, privacy(face).choice)
        assertTrue(privacy(face).willBlur && privacy(plate).keptAsIs)

        // Reviewed: back to the summary, and send.
        compose.onNodeWithText("Next").performClick()
        compose.onNodeWithText("Open in email app").performClick()
        until { vm.state.value.screen == Screen.Done }
        // The started intent carries the send intent in EXTRA_INTENT; its streamed images are
        // decoded here in order.
        val send = shadowOf(ctx).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val (first, second) = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            .map { uri -> ctx.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) } }
        // The finding's box covers x 0.60-0.72, y 0.12-0.26: the face is grey, the plate and the rest as taken.
        assertTrue("blurred: ${red(first, 0.66f, 0.19f)}", red(first, 0.66f, 0.19f) in 60..200)
        assertTrue("untouched: ${red(first, 0.11f, 0.81f)}", red(first, 0.11f, 0.81f) !in 40..215)
        assertTrue("kept: ${red(second, 0.65f, 0.2f)}", red(second, 0.65f, 0.2f) !in 40..215)
        // About counts the two photos taken, not the blurred copy kept beside them.
        compose.onNodeWithText("My reports").performClick()
        compose.onNodeWithContentDescription("About").performClick()
        // Photos: 2 is matched as a substring and polled, since the About text fills in after the
        // screen opens.
        until { compose.onAllNodesWithText("Photos: 2 ·", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aBoxIsDrawnUndoneRedoneComparedAndApplied() {
        val (face) = report(privacy = mapOf(1 to listOf("face")))
        // Opens the editor for photo 1.
        compose.onNodeWithContentDescription("Blur or redact photo 1").performClick()
        // The editor starts with the face the AI found.
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("Photo 1, with 1 hidden areas").fetchSemanticsNodes().isNotEmpty() }
        // Dragging from (0.15, 0.5) to (0.4, 0.8) of the image draws a second box, whose centre x
        // is (0.15 + 0.4) / 2 = 0.275, checked at the end.
        compose.onNodeWithContentDescription("Photo 1, with 1 hidden areas")
            .performTouchInput { swipe(Offset(width * 0.15f, height * 0.5f), Offset(width * 0.4f, height * 0.8f), 400) }
        compose.onNodeWithContentDescription("Photo 1, with 2 hidden areas").assertIsDisplayed()
        // Undo removes the drawn box, and Redo brings it back.
        compose.onNodeWithContentDescription("Undo").performClick()
        compose.onNodeWithContentDescription("Photo 1, with 1 hidden areas").assertIsDisplayed()
        compose.onNodeWithContentDescription("Redo").performClick()
        val hold = compose.onNodeWithText("Press and hold to compare with the original")
        // Holding down must show the original; releasing must return to the edited view with both
        // boxes.
        hold.performTouchInput { down(center) }
        compose.onNodeWithContentDescription("Photo 1, as taken").assertIsDisplayed()
        hold.performTouchInput { up() }
        compose.onNodeWithContentDescription("Photo 1, with 2 hidden areas").assertIsDisplayed()
        // Apply saves the redaction, so the photo is marked as redacted by the user and to be
        // blurred.
        compose.onNodeWithText("Apply").performClick()
        compose.onNodeWithText("Your blur is applied (2 areas)").assertExists()
        assertTrue(privacy(face).userRedacted && privacy(face).willBlur)
        // The box with the smallest centre x must be the drawn one, 0.275 within 0.05; the face
        // box the AI found lies further right.
        assertEquals(0.275f, privacy(face).redaction!!.boxes.minOf { it.box.x + it.box.w / 2 }, 0.05f)
    }

    @Test
    fun aPhotoWhoseBlurFailsIsHeldBackUntilARetryWorks() {
        // Builds the view model directly, without an activity, so its photo preparation and retry
        // can be driven step by step.
        val vm = ReportViewModel(ctx)
        // Stores the photo under this report's directory in the photo store and adds it.
        val f = checkerboard(File(vm.app.photoStore.photosRoot, "${vm.state.value.reportDirId}/p1.jpg")).also { vm.addPhoto(it, null) }
        val face = PrivacyFinding(PrivacyType.FACE, NormBox(0.6f, 0.1f, 0.1f, 0.1f), 0.9f)
        // Injects a face finding straight into the state instead of running an analysis.
        vm._state.update { it.copy(privacy = mapOf(f.absolutePath to PhotoPrivacy(listOf(face)))) }
        val good = f.readBytes()
        // Overwrites the photo with three bytes that cannot be decoded, so blurring it fails.
        f.writeBytes(byteArrayOf(1, 2, 3))
        // With the blur failing, preparation must hold the photo back entirely and record its path
        // in redactionFailed.
        assertTrue(vm.preparePhotos(vm.state.value).files.isEmpty())
        assertEquals(setOf(f.absolutePath), vm.state.value.redactionFailed)
        // Kept visible, the photo goes as taken.
        vm.setPrivacyOverride(f, face, true)
        assertEquals(listOf(f), vm.preparePhotos(vm.state.value).files)
        // The override is undone, and preparation runs again while the file is still broken.
        vm.setPrivacyOverride(f, face, false)
        vm.preparePhotos(vm.state.value)
        // The good bytes are restored; a retry must then clear redactionFailed while the finding
        // stays flagged.
        f.writeBytes(good)
        vm.retryRedaction(f)
        until { vm.state.value.redactionFailed.isEmpty() }
        assertFalse(vm.state.value.privacy.getValue(f.absolutePath).flagged.isEmpty())
    }
}
