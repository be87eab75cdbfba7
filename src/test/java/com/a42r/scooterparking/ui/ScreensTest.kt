/*
 * Exercises the history list, a report's detail, the map of reports and About through
 * MainActivity, with reports seeded straight into the database. seed() and photosJson() write rows
 * and photo files before the screens read them. Tests reach each screen through the view model or
 * by clicking, and they wait on visible text. They check what the screens show, the intents the
 * screens start, and the view model's screen and selection. They also check side effects on the
 * database, the photo store, the tile cache and the backend's lodges.
 */
package com.a42r.scooterparking.ui

import android.content.Intent
import android.graphics.BitmapFactory
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import com.a42r.scooterparking.BuildConfig
import com.a42r.scooterparking.MainActivity
import com.a42r.scooterparking.data.Report
import com.a42r.scooterparking.data.ReportStatus
import com.a42r.scooterparking.data.SendMode
import com.a42r.scooterparking.domain.App
import com.a42r.scooterparking.domain.MapLinks
import com.a42r.scooterparking.domain.Mercator
import com.a42r.scooterparking.domain.OsmTileCache
import com.a42r.scooterparking.domain.Fix
import com.a42r.scooterparking.saveScreenshot
import com.a42r.scooterparking.testReport
import com.a42r.scooterparking.writeTestPhoto
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.LocalServers
import stubs.TileServer

/** History list, report detail, map of reports and About, from the app's start. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ScreensTest {
    @get:Rule(order = 0) val servers = ServersRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Looked up on each use from the activity, so it is the view model the screens use.
     */
    private val vm get() = ViewModelProvider(compose.activity)[ReportViewModel::class.java]
    private val app get() = App.get()
    /**
     * Fixed when the test instance is created; seeded times and expected dates are derived from
     * it.
     */
    private val now = System.currentTimeMillis()

    /**
     * Inserts each report in order and returns their ids in the same order, so tests can
     * destructure the first one.
     */
    private fun seed(vararg reports: Report): List<Long> = runBlocking { reports.map { app.db.insert(it) } }

    /**
     * Writes n photos under dir in the photo store and returns their paths as a JSON array string,
     * the form photosJson holds.
     */
    private fun photosJson(dir: String, n: Int) =
        JSONArray((1..n).map { writeTestPhoto(File(app.photoStore.photosRoot, "$dir/p$it.jpg")).path }).toString()

    /**
     * Polls for up to 5 seconds until the text appears, exactly or as a substring; on timeout it
     * throws.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The opposite wait: polls for up to 5 seconds until no node shows the text.
     */
    private fun gone(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    private fun openList() {
        compose.runOnIdle { vm.openReportList() }
    }

    @Test
    fun listShowsReportsAndFiltersThemByStatus() {
        // Three reports a second apart, one sent, one a ready draft and one failed; the third has
        // no brand or device ID.
        seed(
            testReport("SPC-1", ReportStatus.SENT, now).copy(brand = "Lime"),
            testReport("SPC-2", ReportStatus.AI_READY, now - 1000).copy(brand = "Bird"),
            testReport("SPC-3", ReportStatus.SEND_FAILED, now - 2000).copy(brand = null, deviceId = null),
        )
        openList()
        waitFor("Lime #123-456")
        compose.onNodeWithText("Bird #123-456").assertExists()
        compose.onNodeWithText("SPC-3").assertExists() // no brand: the ref names it

        // Status chips combine: Sent shows 1 of 3, adding Unsent shows 2 of 3, and Resolved alone
        // matches none of these reports.
        compose.onNodeWithText("Sent").performClick()
        compose.onNodeWithText("Showing Sent: 1 of 3").assertExists()
        gone("Bird #123-456")
        compose.onNodeWithText("Unsent").performClick()
        compose.onNodeWithText("Showing Sent, Unsent: 2 of 3").assertExists()
        compose.onNodeWithText("Resolved").performClick()
        compose.onNodeWithText("Sent").performClick()
        compose.onNodeWithText("Unsent").performClick()
        compose.onNodeWithText("No reports match these filters.").assertExists()
        // Clear filters brings every report back.
        compose.onNodeWithText("Clear filters").performClick()
        waitFor("Bird #123-456")
    }

    @Test
    fun detailShowsTheReportAndItsPhotosCanBeSavedAndShared() {
        val sentAt = now - 60_000
        // A report seen an hour ago and sent a minute ago, with two photos and a body.
        val (id) = seed(
            testReport("SPC-D", ReportStatus.SENT, now - 3_600_000).copy(
                sentAt = sentAt, photosJson = photosJson("d", 2), body = "Dear Lime, a scooter blocks the footpath.",
            ),
        )
        openList()
        waitFor("Lime #123-456")
        compose.onNodeWithText("Lime #123-456").performClick()
        waitFor("Dear Lime, a scooter blocks the footpath.")
        assertEquals(ReportViewModel.Screen.Detail, vm.state.value.screen)
        assertEquals(id, vm.state.value.selectedReportId)
        // The expected dates use the same pattern and the default locale, so the check holds
        // whatever locale runs the test.
        val df = SimpleDateFormat("EEE d MMM yyyy, HH:mm", Locale.getDefault())
        compose.onNodeWithText(
            "Sent · seen ${df.format(Date(now - 3_600_000))}\nSent ${df.format(Date(sentAt))}\nTo: ops@example.com",
        ).assertExists()
        compose.onNodeWithText("Swanston Street, Melbourne, VIC").assertExists()
        compose.onNodeWithText("Badly parked scooter").assertExists()

        // The map-link button starts an intent whose data must be MapLinks.google for the report's
        // position.
        compose.onNodeWithText("Google Maps").performClick()
        val maps = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(MapLinks.google(Fix(-37.8136, 144.9631)), maps.dataString)

        // The map full-screen, zoomed in: the point's tile at the new zoom is fetched, not left to the old one.
        compose.onNodeWithText("© OpenStreetMap contributors").performClick()
        compose.onNodeWithContentDescription("Zoom in").performClick()
        compose.waitForIdle()
        // Waits for the tile holding the point at zoom 18, whose indices are the integer parts of
        // the fractional Mercator x and y.
        compose.waitUntil(5_000) {
            OsmTileCache.get(18, Mercator.xFrac(144.9631, 18).toInt(), Mercator.yFrac(-37.8136, 18).toInt()) != null
        }
        compose.onNodeWithText("Close").performClick()

        // Share must start an intent wrapping a SEND_MULTIPLE intent that carries both photos.
        compose.onNodeWithText("Share").performScrollTo().performClick()
        val share = shadowOf(compose.activity.application).nextStartedActivity
        val inner = share.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, inner.action)
        assertEquals(2, inner.getParcelableArrayListExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!.size)

        // Saving must report the photo count and the destination folder.
        compose.onNodeWithText("Save photos").performScrollTo().performClick()
        waitFor("Saved 2 photos to Pictures/Scooter Parking Crimes.")
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor("My reports")
    }

    @Test
    fun listMenuSharesPhotosAndDeletesAfterConfirming() {
        // Its originals purged: the photo left is the copy under send/.
        val (id) = seed(testReport("SPC-X", ReportStatus.SENT, now).copy(photosJson = photosJson("x/send", 1), originalsPurgedAt = now))
        openList()
        waitFor("Lime #123-456")
        // The actions menu is found by a description naming the brand and the ref.
        val menu = "Actions for Lime (SPC-X)"
        compose.onNodeWithContentDescription(menu).performClick()
        // With a single photo, sharing wraps a plain SEND intent.
        compose.onNodeWithText("Share photos").performClick()
        val share = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)

        compose.onNodeWithContentDescription(menu).performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.onNodeWithText("Lime (SPC-X) and its photos will be removed from this phone.").assertExists()
        // Cancel must leave the report listed.
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("Lime #123-456").assertExists()

        compose.onNodeWithContentDescription(menu).performClick()
        compose.onNodeWithText("Delete").performClick()
        // The second Delete is the dialog's confirm button; the report row and then its photo
        // directory x must both be gone.
        compose.onNodeWithText("Delete").performClick() // the dialog's button
        waitFor("No reports yet.")
        assertNull(runBlocking { app.db.byId(id) })
        compose.waitUntil(5_000) { !File(app.photoStore.photosRoot, "x").exists() }
    }

    @Test
    fun confirmationOfALodgedReportIsResent() {
        // The lodge's masked address is what the resend message must quote.
        LocalServers.backend.setLodge("SPC-W1", emailHint = "j***@example.com")
        seed(
            testReport("SPC-W1", ReportStatus.AWAITING_CONFIRMATION, now)
                .copy(sendMode = SendMode.WEBSITE, providerMessageId = "SPC-W1"),
        )
        openList()
        waitFor("Resend confirmation email")
        compose.onNodeWithText("Resend confirmation email").performClick()
        waitFor("Sent a new link and code to j***@example.com.")
        // Exactly one resend must have reached the backend.
        assertEquals(1, LocalServers.backend.lodges.getValue("SPC-W1").resends)
        compose.onNodeWithText("OK").performClick()

        // The detail pulls the website's status: still waiting for the confirmation.
        compose.onNodeWithText("Lime #123-456").performClick()
        // Opening the detail fetches the lodge's status, which is still awaiting confirmation.
        waitFor("Lodged with the website — confirm it from the email the website sent you.")
    }

    @Test
    fun aDraftIsFinishedFromItsDetail() {
        val (id) = seed(testReport("SPC-R", ReportStatus.AI_READY, now).copy(aiModel = "google/gemini-2.5-flash"))
        // Opens the draft directly through the view model, skipping the list.
        compose.runOnIdle { vm.open(runBlocking { app.db.byId(id)!! }) }
        waitFor("The AI has read the photos (google/gemini-2.5-flash) — check the details and send it.")
        // Finishing must move to Confirm with the draft's id and its brand filled in.
        compose.onNodeWithText("Finish draft").performClick()
        compose.runOnIdle {
            assertEquals(ReportViewModel.Screen.Confirm, vm.state.value.screen)
            assertEquals(id, vm.state.value.draftReportId)
            assertEquals("Lime", vm.state.value.brandText)
        }
    }

    @Test
    fun mapShowsReportsByPeriodAndATappedDotOpensIt() {
        openList()
        compose.onNodeWithContentDescription("Map of reports").performClick()
        // With nothing seeded, the map must say that no report has a location in the period.
        waitFor("No reports with a location in this period.")

        // Seeded after the map is open, so the map must pick up new rows: one an hour old, one 400
        // days old at another position, and one with no position.
        val (recent) = seed(
            testReport("SPC-NEW", ReportStatus.SENT, now - 3_600_000),
            testReport("SPC-OLD", ReportStatus.SENT, now - 400 * 86_400_000L).copy(lat = -33.86, lng = 151.21),
            testReport("SPC-NOWHERE", ReportStatus.SENT, now).copy(lat = null, lng = null),
        )
        // The default period counts both reports with a position, and the one without never shows;
        // Year drops the 400-day-old report, and Week keeps only the hour-old one.
        waitFor("2 reports")
        compose.onNodeWithText("Year").performClick()
        waitFor("1 report")
        compose.onNodeWithText("Week").performClick()
        compose.onNodeWithText("1 report").assertExists()
        // The map's tiles (or their placeholders) stay in its box, below the period chips and the count.
        val week = compose.onNodeWithText("Week").fetchSemanticsNode().boundsInWindow
        // A screenshot row 4 px above the chip's bottom must hold no pixel of the map background
        // or the tile colour, which is made opaque by OR-ing in full alpha, so the map draws
        // nothing above its box.
        val shot = BitmapFactory.decodeFile(compose.saveScreenshot("map").path)
        val row = (0 until shot.width).map { shot.getPixel(it, week.bottom.toInt() - 4) }
        assertTrue(row.none { it == MapBackground.toArgb() || it == (0xFF000000.toInt() or TileServer.COLOUR) })

        // The map fits the one report of the week: its dot is at the map's centre.
        val chip = compose.onNodeWithText("Week").fetchSemanticsNode().boundsInRoot
        val root = compose.onRoot().fetchSemanticsNode().boundsInRoot
        // The map's top is taken as 8 dp below the chip, and its centre as halfway from there to
        // the root's bottom.
        val top = chip.bottom + 8 * compose.density.density
        compose.waitForIdle()
        // A tap at that centre must hit the only dot and open that report's detail.
        compose.onRoot().performTouchInput { click(Offset(root.width / 2, top + (root.bottom - top) / 2)) }
        compose.runOnIdle {
            assertEquals(ReportViewModel.Screen.Detail, vm.state.value.screen)
            assertEquals(recent, vm.state.value.selectedReportId)
        }
    }

    @Test
    fun aboutShowsTheVersionAndTheReportCount() {
        seed(testReport("SPC-A1"), testReport("SPC-A2", ReportStatus.AI_PENDING))
        openList()
        compose.onNodeWithContentDescription("About").performClick()
        // Two seeded reports of different statuses must give Reports: 2.
        waitFor("Reports: 2")
        // The version line must match BuildConfig's name and code, found as a substring.
        compose.onNodeWithText("Version ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})", substring = true).assertExists()
    }
}
