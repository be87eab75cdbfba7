/*
 * Drives the report wizard's manual path under Robolectric through the location, operator, ID-fix,
 * problems and review steps, each test starting from a fresh launch in startOnLocation. That
 * helper also stores the view model in vm, which await reads, so every test must start there or
 * through openIdFix. The tests act through the composed UI and check the view model's UiState. The
 * geocoder, GPS and operator hints are set in shadows or on the local servers before the step that
 * reads them. Rule order puts the server reset and the test WorkManager ahead of the compose rule
 * and the launch.
 */
package com.a42r.scooterparking.ui.wizard

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.swipeLeft
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.a42r.scooterparking.MainActivity
import com.a42r.scooterparking.data.ViolationType
import com.a42r.scooterparking.domain.App
import com.a42r.scooterparking.domain.Mercator
import com.a42r.scooterparking.domain.OsmTileCache
import com.a42r.scooterparking.domain.Place
import com.a42r.scooterparking.ui.ReportViewModel
import com.a42r.scooterparking.saveScreenshot
import com.a42r.scooterparking.ui.ServersRule
import com.a42r.scooterparking.writeTestPhoto
import java.io.File
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.BackendServer
import stubs.LocalServers
import stubs.OpenRouterServer

/** The wizard's location, operator, ID-fix, problems and review steps, from the app's start. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// No screen-size qualifier: with one, a dialog holding a text field never gets idle under
// Robolectric (robolectric/robolectric#8460).
class DetailsTest {
    /**
     * Outer rule, so the servers and WorkManager are ready before the compose rule or any launch.
     */
    @get:Rule(order = 0) val servers = ServersRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * Set only in startOnLocation; await reads it, so calling await before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var vm: ReportViewModel

    @After
    fun tearDown() { scenario?.close() }

    // Idles the main looper on each try, so answers from other threads reach the state.
    private fun await(what: (ReportViewModel.UiState) -> Boolean) =
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); what(vm.state.value) }

    /**
     * Polls with a 10 s timeout until at least one node with exactly this text is composed.
     */
    private fun awaitText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Starts the app with a GPS fix and an OpenRouter key, adds [photos] from the gallery (its result
     * goes to addPickedImages) and goes on by hand: the wizard stands on the location step.
     */
    private fun startOnLocation(photos: Int = 1) {
        // The fine-location permission, an enabled GPS provider and a last fix with 5 m accuracy
        // give the wizard its fix; that 5 is what the location step prints as ±5 m.
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = shadowOf(ctx.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -37.8136; longitude = 144.9631; accuracy = 5f; time = System.currentTimeMillis()
        })
        App.init(ctx).securePrefs.openRouterKey = "sk-or-test"
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario!!.onActivity { vm = ViewModelProvider(it)[ReportViewModel::class.java] }
        // The click opens the picker, but the pick is handed straight to addPickedImages, so no
        // activity result is needed.
        compose.onNodeWithText("Choose from gallery").performClick()
        // List(photos) makes one file per index: picked0.jpg, picked1.jpg and so on.
        vm.addPickedImages(List(photos) { Uri.fromFile(writeTestPhoto(File(ctx.cacheDir, "picked$it.jpg"))) })
        await { it.photoFiles.size == photos }
        compose.onNodeWithText("Manual report / Add comment").performClick()
        // Both the step and a fix are awaited, since the fix can arrive after the step has
        // changed.
        await { it.wizardStep == WizardStep.LOCATION && it.fix != null }
    }

    /**
     * True when at least one composed node has exactly this text; unlike assertExists, it also
     * holds when there are several.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun next() = compose.onNodeWithText("Next").performClick()

    @Test
    fun placeComesFromTheFixTheMovedMapAndTheAddressSearch() {
        startOnLocation()
        // The fix.
        compose.onNodeWithText("%.5f, %.5f  (±5 m)".format(-37.8136, 144.9631)).assertExists()
        // Tiles come from the tile stand-in through the shared cache.
        compose.waitUntil(10_000) {
            // At zoom 17 the tile's x and y are the fractional Mercator positions of the fix, cut
            // to whole numbers; the wait ends once that tile is in the cache.
            OsmTileCache.get(17, Mercator.xFrac(144.9631, 17).toInt(), Mercator.yFrac(-37.8136, 17).toInt()) != null
        }
        compose.waitForIdle()
        scenario!!.onActivity { it.saveScreenshot("details-location") }

        // Dragging the map moves the pin.
        compose.onNodeWithText("© OpenStreetMap contributors").performScrollTo().performTouchInput { swipeLeft(centerX, centerX - 200f) }
        // A 200 px swipe to the left drags the map west, so the pin lands east of the fix: the
        // drag sets locationUserSet and the longitude grows.
        await { it.locationUserSet }
        assertTrue(vm.state.value.fix!!.lng > 144.9631)

        // An address from the search.
        shadowOf(vm.places.geocoder).setFromLocation(listOf(Address(Locale.US).apply {
            // The shadow geocoder is given this one address, which the search then lists.
            latitude = -37.8102; longitude = 144.9628; thoroughfare = "Swanston Street"; locality = "Melbourne"; subAdminArea = "City of Melbourne"; adminArea = "VIC"
            setAddressLine(0, "Swanston Street, Melbourne VIC 3000")
        }))
        compose.onNodeWithText("Search for a place").performScrollTo().performClick()
        // The search dialog's only text field takes the query.
        compose.onNode(hasSetTextAction()).performTextInput("Swanston")
        awaitText("Melbourne VIC 3000")
        compose.onNodeWithText("Melbourne VIC 3000").performClick()
        awaitText("Swanston Street, Melbourne VIC 3000")
        compose.onNodeWithText("Use this location").performClick()
        // Waits until the chosen address has become the state's place.
        await { it.place.road == "Swanston Street" }
        // The county is the address's sub-admin area, not its locality again.
        assertEquals(Place("Swanston Street", "Melbourne", "VIC", "City of Melbourne"), vm.state.value.place)
        // The fix moves to the address's point, within 1e-5 degrees.
        assertEquals(-37.8102, vm.state.value.fix!!.lat, 1e-5)
        compose.onNodeWithText("Swanston Street, Melbourne, VIC, City of Melbourne").assertExists()
    }

    @Test
    fun operatorIsPickedOrTypedWithAnEmailTheStepAsksFor() {
        startOnLocation()
        next()
        // The operator field is matched by substring because its label carries the required
        // marker.
        compose.onNode(hasText("Operator *", substring = true)).performClick()
        compose.onNodeWithText("Lime").performClick()
        assertEquals("Lime", vm.state.value.brandText)
        compose.onNodeWithText("Choose the operator.").assertDoesNotExist()

        // Another operator: an empty or bad e-mail keeps the step from going on.
        for (email in listOf("", "ops at zipp", "ops@zipp.example")) {
            // Each pass picks Other operator and types the same name with a new e-mail; the name
            // is kept even when the e-mail is refused.
            compose.onNode(hasText("Operator *", substring = true)).performClick()
            compose.onNodeWithText("Other operator…").performClick()
            compose.onNode(hasText("Operator") and hasSetTextAction()).performTextReplacement("Zipp")
            compose.onNode(hasText("Operator e-mail") and hasSetTextAction()).performTextReplacement(email)
            compose.onNodeWithText("OK").performClick()
            compose.waitForIdle()
            assertEquals("Zipp", vm.state.value.brandText)
            val refused = shown("Add the operator's email.")
            // The refusal is expected exactly when the e-mail has no @: it shows for the empty and
            // the spaced entries and is gone for the last one, and the e-mail itself is the
            // failure message.
            assertEquals(email, '@' !in email, refused)
        }
        // The last, accepted e-mail stays shown on the step.
        compose.onNodeWithText("ops@zipp.example").assertExists()
    }

    @Test
    fun twoDevicesEachGetTheirOperatorAndId() {
        startOnLocation()
        next()
        compose.onNode(hasText("Operator *", substring = true)).performClick()
        compose.onNodeWithText("Lime").performClick()
        // Turning on more than one scooter adds device 2, which needs its own operator.
        compose.onNodeWithContentDescription("More than one scooter in this report").performClick()
        compose.onNodeWithText("Device 2").assertExists()
        compose.onNodeWithText("Choose the operator for device 2.").assertExists()

        // Index 1 picks the second device's field, since index 0 belongs to device 1.
        compose.onAllNodes(hasText("Operator *", substring = true))[1].performScrollTo().performClick()
        compose.onNodeWithText("Bird").performClick()
        compose.onAllNodes(hasText("Device ID *", substring = true))[1].performScrollTo().performTextInput("BD22")
        // devices holds one entry per scooter, in order, each with its own operator and ID.
        val devices = vm.state.value.devices
        assertEquals(listOf("Lime", "Bird"), devices.map { it.operator })
        assertEquals("BD22", devices[1].deviceId)
        compose.onNodeWithText("Choose the operator for device 2.").assertDoesNotExist()
    }

    /** From the operator step, the photo the ID is looked for on. */
    private fun openIdFix(): File {
        startOnLocation()
        next()
        compose.onNode(hasText("Operator *", substring = true)).performClick()
        compose.onNodeWithText("Lime").performClick()
        // The ID fix opens on the first photo, which is returned for the path checks later on.
        compose.onNodeWithText("Find the vehicle ID on a photo").performScrollTo().performClick()
        return vm.state.value.photoFiles.first()
    }

    @Test
    fun idIsReadFromAMarkedBoxCorrectedAndSaved() {
        // The website's hint for Lime, read in the background at the start.
        LocalServers.backend.operators = listOf(BackendServer.Operator("Lime", "stem, below the QR code", "^B\\d{4}$", "B1234"))
        // The operator list is set before launch because the hint is read at start: a name, where
        // the ID sits, a pattern and an example ID.
        val p = openIdFix()
        // The box canvas shows once the photo is decoded.
        compose.waitUntil(10_000) {
            compose.onAllNodesWithContentDescription("Box around the vehicle ID", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithContentDescription("Box around the vehicle ID", substring = true).performTouchInput {
            // The drag draws a box from 30% across and 30% down to 70% across and 60% down of the
            // canvas, over 300 ms.
            swipe(Offset(width * 0.3f, height * 0.3f), Offset(width * 0.7f, height * 0.6f), 300)
        }
        compose.onNodeWithText("Read the box").performClick()
        await { it.idFixResult != null }
        // The last chat the OpenRouter server received must be an ID read.
        assertEquals(OpenRouterServer.Kind.READ_ID, LocalServers.openRouter.chats.last().kind)
        awaitText("B3567")

        compose.onNodeWithText("Correct it").performClick()
        awaitText("Lime IDs look like B1234. Usually on the stem, below the QR code.")
        // The corrected ID replaces the one that was read.
        compose.onNode(hasText("Vehicle ID") and hasSetTextAction()).performTextReplacement("B3568")
        compose.onNodeWithText("Save").performClick()
        await { it.deviceId == "B3568" }
        // The ID photo is stored as its absolute path, the same key under which idBoxes keeps the
        // drawn box.
        assertEquals(p.absolutePath, vm.state.value.idPhoto)
        assertNotNull(vm.state.value.idBoxes[p.absolutePath])
        // Back on the operator step, with the close-up of the ID.
        compose.onNodeWithText("Read from photo 1", substring = true).assertExists()
    }

    @Test
    fun idIsMarkedUnreadable() {
        openIdFix()
        compose.onNodeWithText("ID not readable").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Read the box").assertDoesNotExist()
        // An unreadable ID leaves deviceId empty and ends the box step; WizardFacts, without AI
        // mode, then flags the ID as unreadable.
        assertEquals("", vm.state.value.deviceId)
        assertTrue(WizardFacts.of(vm.state.value, aiMode = false).idUnreadable)
    }

    @Test
    fun reviewShowsWhatBlocksAndProblemsAreTickedFromIt() {
        startOnLocation()
        next()
        compose.onNode(hasText("Operator *", substring = true)).performClick()
        compose.onNodeWithText("Lime").performClick()
        next()
        // The second Next, from the operator step, lands on the review.
        await { it.wizardStep == WizardStep.REVIEW }
        compose.waitForIdle()
        scenario!!.onActivity { it.saveScreenshot("details-review") }
        compose.onNodeWithText("Lime <support@li.me>").assertExists()
        // Formatted with Locale.US so the decimal point matches the review's text.
        compose.onNodeWithText("%.5f, %.5f".format(Locale.US, -37.8136, 144.9631)).assertExists()
        compose.onNodeWithText("None picked").assertExists()
        // What blocks sending: listed, and the first one over Send.
        assertTrue(shown("At least 2 photos (1 so far).") && shown("Pick at least one problem."))

        // The problem's Fix goes to the problems step.
        compose.onAllNodesWithText("Fix")[1].performClick()
        // The second Fix belongs to the second blocker, the missing problem, and jumps to the
        // problems step.
        await { it.wizardStep == WizardStep.PROBLEMS }
        compose.onNodeWithText("Pick the problems").performClick()
        // Ticking the road, then the bike lane, then the road again leaves only the bike lane.
        compose.onNodeWithText("Left in the road").performClick()
        compose.onNodeWithText("Blocking the bike lane").performClick()
        compose.onNodeWithText("Left in the road").performClick()
        compose.onNodeWithText("Done").performClick()
        assertEquals(setOf(ViolationType.IN_BIKE_LANE), vm.state.value.violations)
        compose.onNodeWithText("• Blocking the bike lane").assertExists()

        compose.onNodeWithText("Back to review").performClick()
        await { it.wizardStep == WizardStep.REVIEW }
        compose.onNodeWithText("Blocking the bike lane").assertExists()
        compose.onNodeWithText("Pick at least one problem.").assertDoesNotExist()
        // The photo blocker stays, since a second photo was never added.
        assertTrue(shown("At least 2 photos (1 so far)."))
    }
}
