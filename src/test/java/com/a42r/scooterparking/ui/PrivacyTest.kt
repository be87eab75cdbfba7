package com.a42r.scooterparking.ui

import android.app.Application
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.geometry.Offset
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.a42r.scooterparking.domain.App
import com.a42r.scooterparking.domain.NormBox
import com.a42r.scooterparking.domain.PhotoPrivacy
import com.a42r.scooterparking.domain.PrivacyChoice
import com.a42r.scooterparking.domain.PrivacyFinding
import com.a42r.scooterparking.domain.PrivacyType
import com.a42r.scooterparking.ui.theme.PgTheme
import java.io.File
import kotlinx.coroutines.flow.update
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.LocalServers

/** The privacy review, the redaction editor and the photo viewer, hosted with a real view model. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PrivacyTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()

    /** The host activity is no part of the app's manifest, so it is made known before it starts. */
    @get:Rule
    val rules: TestRule = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val ctx = ApplicationProvider.getApplicationContext<Application>()
                shadowOf(ctx.packageManager).addActivityIfNotPresent(ComponentName(ctx, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }.around(compose)

    private lateinit var vm: ReportViewModel

    @Before
    fun setUp() {
        LocalServers.start()
        LocalServers.reset()
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
        App.init(ApplicationProvider.getApplicationContext()).securePrefs.openRouterKey = "sk-or-test"
        vm = ReportViewModel(ApplicationProvider.getApplicationContext())
    }

    /** Adds [n] photos of an 8 px black and white checkerboard, which a blur turns grey. */
    private fun addPhotos(n: Int): List<File> = (1..n).map { i ->
        val f = File(vm.app.photoStore.photosRoot, "${vm.state.value.reportDirId}/p$i.jpg").apply { parentFile!!.mkdirs() }
        val bmp = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        for (y in 0 until 300) for (x in 0 until 400) bmp.setPixel(x, y, if ((x / 8 + y / 8) % 2 == 0) Color.BLACK else Color.WHITE)
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        vm.addPhoto(f, null)
        f
    }

    /** Runs the main looper (the view model's coroutines) until [done]. */
    private fun waitFor(done: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    private fun privacy(f: File) = vm.state.value.privacy.getValue(f.absolutePath)

    private fun zoom(state: String) = SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, state)

    /** Photo 1 shows a face and photo 2 a plate, as the analysis (OpenRouter stand-in) reports. */
    private fun analyse(): List<File> {
        LocalServers.openRouter.privacy = mapOf(1 to listOf("face"), 2 to listOf("license_plate"))
        val photos = addPhotos(2)
        vm.analyzeSelected()
        waitFor { vm.state.value.aiCheck != null }
        return photos
    }

    @Test
    fun viewerOpensAPhotoAndZooms() {
        val photos = addPhotos(2)
        compose.setContent {
            val s by vm.state.collectAsState()
            PgTheme { PhotoViewer(s.photoFiles, photos[0], { s.privacy[it.absolutePath] }, {}, vm::removePhoto, {}, setOverride = vm::setPrivacyOverride) }
        }
        val photo = compose.onNodeWithContentDescription("Photo 1 of 2")
        photo.assert(zoom("Not zoomed")).performTouchInput { doubleClick() }
        compose.waitForIdle()
        photo.assert(zoom("Zoomed to 250%"))
        compose.onNodeWithContentDescription("Next photo").performClick()
        compose.onNodeWithContentDescription("Photo 2 of 2").assert(zoom("Not zoomed"))
    }

    @Test
    fun findingsTheAnalysisReportedAreReviewedOneBlurredOneKept() {
        val (face, plate) = analyse()
        assertTrue(privacy(face).needsDecision && privacy(plate).needsDecision)
        assertEquals(PrivacyType.FACE, privacy(face).flagged.single().type)
        compose.setContent {
            val s by vm.state.collectAsState()
            PgTheme { PrivacyCards(vm, s, onEdit = {}) }
        }
        compose.onNodeWithContentDescription("Review photo 1").performClick()
        compose.onNodeWithText("Blur").performClick()
        compose.onNodeWithContentDescription("Review photo 2").performClick()
        compose.onNodeWithContentDescription("Show original").performClick()
        compose.onNodeWithContentDescription("Photo 2 as taken").assertIsDisplayed()
        compose.onNodeWithText("Keep as is").performClick()
        compose.waitForIdle()
        assertEquals(PrivacyChoice.BLUR, privacy(face).choice)
        assertTrue(privacy(face).willBlur)
        assertTrue(privacy(plate).keptAsIs)
        compose.onNodeWithText("Shows a car number plate — sent as is").assertIsDisplayed()
    }

    @Test
    fun theSentPhotoIsTheBlurredCopy() {
        val (_, plate) = analyse()
        vm.setPrivacyChoice(plate, PrivacyChoice.KEEP)
        val prep = vm.preparePhotos(vm.state.value)
        assertEquals(plate, prep.files[1])
        val sent = BitmapFactory.decodeFile(prep.files[0].path)
        assertTrue(prep.files[0].path, prep.files[0].parentFile!!.name == "blurred")
        // The face box covers x 0.60-0.72, y 0.12-0.26: grey inside, the checkerboard outside.
        val inside = Color.red(sent.getPixel((sent.width * 0.66f).toInt(), (sent.height * 0.19f).toInt()))
        val outside = Color.red(sent.getPixel(4 + 8 * 5, 4 + 8 * 30))
        assertTrue("blurred: $inside", inside in 60..200)
        assertTrue("untouched: $outside", outside < 40 || outside > 215)
    }

    @Test
    fun aBoxIsDrawnUndoneRedoneComparedAndApplied() {
        val f = addPhotos(1).single()
        compose.setContent {
            PgTheme { RedactionEditor(f, 0, null, { r, kept -> vm.applyRedaction(f, r, kept.orEmpty()) }, {}) }
        }
        compose.waitUntil(5_000) { compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.ContentDescription, listOf("Photo 1, with 0 hidden areas"))).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Photo 1, with 0 hidden areas")
            .performTouchInput { swipe(Offset(width * 0.3f, height * 0.3f), Offset(width * 0.7f, height * 0.6f), 400) }
        compose.onNodeWithContentDescription("Photo 1, with 1 hidden areas").assertIsDisplayed()
        compose.onNodeWithContentDescription("Undo").performClick()
        compose.onNodeWithContentDescription("Photo 1, with 0 hidden areas").assertIsDisplayed()
        compose.onNodeWithContentDescription("Redo").performClick()
        val hold = compose.onNodeWithText("Press and hold to compare with the original")
        hold.performTouchInput { down(center) }
        compose.onNodeWithContentDescription("Photo 1, as taken").assertIsDisplayed()
        hold.performTouchInput { up() }
        compose.onNodeWithContentDescription("Photo 1, with 1 hidden areas").assertIsDisplayed()
        compose.onNodeWithText("Apply").performClick()
        val box = privacy(f).redaction!!.boxes.single().box
        assertTrue(privacy(f).userRedacted && privacy(f).willBlur)
        assertEquals(0.5f, box.x + box.w / 2, 0.05f)
    }

    @Test
    fun aPhotoWhoseBlurFailsIsHeldBackUntilARetryWorks() {
        val f = addPhotos(1).single()
        val face = PrivacyFinding(PrivacyType.FACE, NormBox(0.6f, 0.1f, 0.1f, 0.1f), 0.9f)
        vm._state.update { it.copy(privacy = mapOf(f.absolutePath to PhotoPrivacy(listOf(face)))) }
        val good = f.readBytes()
        f.writeBytes(byteArrayOf(1, 2, 3))
        assertTrue(vm.preparePhotos(vm.state.value).files.isEmpty())
        assertEquals(setOf(f.absolutePath), vm.state.value.redactionFailed)
        // Kept visible, the photo goes as taken.
        vm.setPrivacyOverride(f, face, true)
        assertEquals(listOf(f), vm.preparePhotos(vm.state.value).files)
        vm.setPrivacyOverride(f, face, false)
        vm.preparePhotos(vm.state.value)
        f.writeBytes(good)
        vm.retryRedaction(f)
        waitFor { vm.state.value.redactionFailed.isEmpty() }
        assertFalse(privacy(f).flagged.isEmpty())
    }
}
