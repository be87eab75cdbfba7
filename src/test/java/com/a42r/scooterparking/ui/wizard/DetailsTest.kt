package com.a42r.scooterparking.ui.wizard

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.location.Address
import android.location.Location
import android.location.LocationManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.a42r.scooterparking.data.ViolationType
import com.a42r.scooterparking.domain.App
import com.a42r.scooterparking.domain.Mercator
import com.a42r.scooterparking.domain.OsmTileCache
import com.a42r.scooterparking.domain.Place
import com.a42r.scooterparking.ui.IdFixMode
import com.a42r.scooterparking.ui.LocationMap
import com.a42r.scooterparking.ui.LocationPickerDialog
import com.a42r.scooterparking.ui.ReportViewModel
import com.a42r.scooterparking.ui.setOtherOperator
import com.a42r.scooterparking.ui.theme.PgTheme
import com.a42r.scooterparking.ui.toggleViolation
import com.a42r.scooterparking.writeTestPhoto
import java.io.File
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.LocalServers
import stubs.OpenRouterServer

/** The wizard's location, operator, ID-fix, problems and review steps with a real view model. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// No screen-size qualifier: with one, a dialog holding a text field never gets idle under
// Robolectric (robolectric/robolectric#8460).
class DetailsTest {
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

    private fun model(): ReportViewModel {
        App.init(ctx).securePrefs.openRouterKey = "sk-or-test"
        return ReportViewModel(ctx as Application)
    }

    /** Hosts [step] with the view model's live state. */
    private fun show(vm: ReportViewModel, step: @Composable (ReportViewModel.UiState) -> Unit) = rule.setContent {
        val state by vm.state.collectAsState()
        PgTheme { step(state) }
    }

    // Idles the main looper on each try, so answers from other threads reach the state.
    private fun await(vm: ReportViewModel, what: (ReportViewModel.UiState) -> Boolean) =
        rule.waitUntil(10_000) { rule.waitForIdle(); what(vm.state.value) }

    private fun photo(vm: ReportViewModel): File = writeTestPhoto(vm.newCaptureFile()).also { vm.addCameraPhotoResult(it) }

    private fun facts(vm: ReportViewModel) = WizardFacts.of(vm.state.value, aiMode = false)

    @Test
    fun placeComesFromTheFixTheMovedMapAndTheAddressSearch() {
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = shadowOf(ctx.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -37.8136; longitude = 144.9631; accuracy = 5f; time = System.currentTimeMillis()
        })
        val vm = model()
        shadowOf(vm.places.geocoder).setFromLocation(listOf(Address(Locale.US).apply {
            latitude = -37.8102; longitude = 144.9628; thoroughfare = "Swanston Street"; locality = "Melbourne"; adminArea = "VIC"
            setAddressLine(0, "Swanston Street, Melbourne VIC 3000")
        }))

        // The fix.
        vm.refreshFix()
        await(vm) { it.fix != null }
        assertEquals(-37.8136, vm.state.value.fix!!.lat, 1e-9)

        // The map and the picker as LocationStep wires them (the step itself waits for
        // AnalyseStep's LocationWaiting to compile).
        var picking by mutableStateOf(false)
        show(vm) { s ->
            val fix = s.fix!!
            LocationMap(fix.lat, fix.lng, Modifier.fillMaxWidth(), 260.dp, { vm.refreshFix(true) }) { lat, lng -> vm.adjustLocation(lat, lng) }
            if (picking) LocationPickerDialog(vm, fix, { picking = false }) { lat, lng, place ->
                picking = false
                if (place != null) vm.setLocationFromSearch(lat, lng, place) else vm.adjustLocation(lat, lng)
            }
        }
        // Tiles come from the tile stand-in through the shared cache.
        rule.waitUntil(10_000) {
            OsmTileCache.get(17, Mercator.xFrac(144.9631, 17).toInt(), Mercator.yFrac(-37.8136, 17).toInt()) != null
        }

        // Dragging the map moves the pin.
        rule.onNodeWithText("© OpenStreetMap contributors").performTouchInput { swipeLeft(centerX, centerX - 200f) }
        await(vm) { it.locationUserSet }
        assertTrue(vm.state.value.fix!!.lng > 144.9631)

        // An address from the search.
        picking = true
        rule.onNode(hasSetTextAction()).performTextInput("Swanston")
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Melbourne VIC 3000").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Melbourne VIC 3000").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Swanston Street, Melbourne VIC 3000").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Use this location").performClick()
        await(vm) { it.place.road == "Swanston Street" }
        assertEquals(Place("Swanston Street", "Melbourne", "VIC", "Melbourne"), vm.state.value.place)
        assertEquals(-37.8102, vm.state.value.fix!!.lat, 1e-5)
    }

    @Test
    fun operatorIsPickedOrTypedWithAnEmailTheStepAsksFor() {
        val vm = model()
        show(vm) { OperatorStep(vm, it, onStep = {}) }

        rule.onNode(hasText("Operator *", substring = true)).performClick()
        rule.onNodeWithText("Lime").performClick()
        assertEquals("Lime", vm.state.value.brandText)
        assertEquals(emptyList<String>(), WizardFlow.blockers(WizardStep.OPERATOR, facts(vm)))

        // Another operator: an empty or bad e-mail keeps the step from going on.
        for (email in listOf("", "ops at zipp", "ops@zipp.example")) {
            rule.onNode(hasText("Operator *", substring = true)).performClick()
            rule.onNodeWithText("Other operator…").performClick()
            rule.onNode(hasText("Operator") and hasSetTextAction()).performTextReplacement("Zipp")
            rule.onNode(hasText("Operator e-mail") and hasSetTextAction()).performTextReplacement(email)
            rule.onNodeWithText("OK").performClick()
            rule.waitForIdle()
            assertEquals("Zipp", vm.state.value.brandText)
            assertEquals(
                if ('@' in email) emptyList() else listOf("Add the operator's email."),
                WizardFlow.blockers(WizardStep.OPERATOR, facts(vm)),
            )
        }
        rule.onNodeWithText("ops@zipp.example").assertExists()
    }

    @Test
    fun twoDevicesEachGetTheirOperatorAndId() {
        val vm = model()
        vm.setOtherOperator("Zipp", "ops@zipp.example")
        show(vm) { OperatorStep(vm, it, onStep = {}) }

        rule.onNodeWithContentDescription("More than one scooter in this report").performClick()
        rule.onNodeWithText("Device 2").assertExists()
        assertEquals(listOf("Choose the operator for device 2."), WizardFlow.blockers(WizardStep.OPERATOR, facts(vm)))

        rule.onAllNodes(hasText("Operator *", substring = true))[1].performClick()
        rule.onNodeWithText("Bird").performClick()
        rule.onAllNodes(hasText("Device ID *", substring = true))[1].performTextInput("BD22")
        val devices = vm.state.value.devices
        assertEquals(listOf("Zipp", "Bird"), devices.map { it.operator })
        assertEquals("BD22", devices[1].deviceId)
        assertTrue(devices[0].otherOperator)
        assertEquals(emptyList<String>(), WizardFlow.blockers(WizardStep.OPERATOR, facts(vm)))
    }

    @Test
    fun idIsReadFromAMarkedBoxCorrectedAndSaved() {
        val vm = model()
        vm.setBrand("Lime")
        val p = photo(vm)
        var closed = false
        show(vm) { s -> if (!closed) IdFixMode(vm, s, p, { vm.aiUnavailableReason(s, listOf(it.path)) }) { closed = true; vm.clearIdFix() } }

        // The box canvas shows once the photo is decoded.
        rule.waitUntil(10_000) {
            rule.onAllNodesWithContentDescription("Box around the vehicle ID", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNodeWithContentDescription("Box around the vehicle ID", substring = true).performTouchInput {
            swipe(Offset(width * 0.3f, height * 0.3f), Offset(width * 0.7f, height * 0.6f), 300)
        }
        rule.onNodeWithText("Read the box").performClick()
        await(vm) { it.idFixResult != null }
        assertEquals(OpenRouterServer.Kind.READ_ID, LocalServers.openRouter.chats.last().kind)
        rule.onNodeWithText("B3567").assertExists()

        rule.onNodeWithText("Correct it").performClick()
        rule.onNode(hasText("Vehicle ID") and hasSetTextAction()).performTextReplacement("B3568")
        rule.onNodeWithText("Save").performClick()
        rule.waitForIdle()
        val s = vm.state.value
        assertTrue(closed)
        assertEquals("B3568", s.deviceId)
        assertEquals(p.absolutePath, s.idPhoto)
        assertNotNull(s.idBoxes[p.absolutePath])
    }

    @Test
    fun idIsMarkedUnreadable() {
        val vm = model()
        vm.setBrand("Lime")
        val p = photo(vm)
        var closed = false
        show(vm) { s -> if (!closed) IdFixMode(vm, s, p, { null }) { closed = true } }

        rule.onNodeWithText("ID not readable").performClick()
        rule.waitForIdle()
        assertTrue(closed)
        assertEquals("", vm.state.value.deviceId)
        assertTrue(facts(vm).idUnreadable)
    }

    @Test
    fun problemsAreTicked() {
        val vm = model()
        show(vm) { ProblemsStep(vm, it) }

        rule.onNodeWithText("Pick the problems").performClick()
        rule.onNodeWithText("Left in the road").performClick()
        rule.onNodeWithText("Blocking the bike lane").performClick()
        rule.onNodeWithText("Left in the road").performClick()
        rule.onNodeWithText("Done").performClick()

        assertEquals(setOf(ViolationType.IN_BIKE_LANE), vm.state.value.violations)
        rule.onNodeWithText("• Blocking the bike lane").assertExists()
        assertEquals(emptyList<String>(), WizardFlow.blockers(WizardStep.PROBLEMS, facts(vm)))
    }

    @Test
    fun reviewShowsRecipientPlaceProblemsAndWhatBlocks() {
        val vm = model()
        photo(vm)
        vm.setBrand("Lime")
        vm.setLocationFromSearch(-37.8102, 144.9628, Place("Swanston Street", "Melbourne", "VIC"))
        var stepped: WizardStep? = null
        show(vm) { ReviewStep(vm, it, WizardFacts.of(it, aiMode = false)) { s -> stepped = s } }

        rule.onNodeWithText("Lime <support@li.me>").assertExists()
        rule.onNodeWithText("Swanston Street, Melbourne, VIC").assertExists()
        rule.onNodeWithText("At least 2 photos (1 so far).").assertExists()
        rule.onNodeWithText("Pick at least one problem.").assertExists()
        rule.onAllNodesWithText("Fix")[0].performClick()
        assertEquals(WizardStep.PHOTOS, stepped)

        photo(vm)
        vm.toggleViolation(ViolationType.BLOCKING_PATH)
        rule.onNodeWithText("Ready to send").assertExists()
        rule.onNodeWithText("Blocking the footpath / pedestrian path").assertExists()
        assertFalse(rule.onAllNodesWithText("Fix").fetchSemanticsNodes().isNotEmpty())
    }
}
