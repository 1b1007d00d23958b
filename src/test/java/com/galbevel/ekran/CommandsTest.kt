/*
 * Robolectric tests for commands sent over the panel's event stream. Each test registers TestPanel
 * routes and starts MainActivity with a single "data:" event, then waits for the requests or view
 * changes that command causes. The last test checks MaintenanceMode arithmetic directly, without
 * an activity.
 */
package com.galbevel.ekran

import android.view.View
import android.widget.TextView
import kotlinx.coroutines.launch
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CommandsTest {
    /**
     * The "signage" file holds the token set before each launch and is where maintenance state is
     * read back.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("signage", 0)

    @Before
    fun setUp() {
        TestPanel.reset()
        // Every later request is expected to carry "tok", as the screenshot header check shows.
        prefs.edit().putString("device_token", "tok").putString("device_type", "video").apply()
    }

    /** The panel's stream sends [command] once. */
    private fun start(command: String): MainActivity {
        var sent = false
        // The flag lets only the first response carry the event; later fetches get an empty body,
        // so the command is not repeated.
        TestPanel.routes["/api/device/events"] = { MockResponse().setBody(if (sent) "" else "data: $command\n\n").also { sent = true } }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun `an emergency alert shows over everything, is acknowledged once and hides on an empty answer`() {
        TestPanel.routes["/api/device/emergency"] = { TestPanel.json("""{"id":"a1","text":"Tahliye"}""") }
        TestPanel.routes["/api/device/emergency/ack"] = { TestPanel.json("{}") }
        val activity = start("emergency")
        val alert = activity.findViewById<TextView>(R.id.emergencyContainer)
        // At least three emergency fetches are awaited, so polling goes on after the alert shows
        // while the acknowledgement list stays at one entry.
        TestPanel.waitFor { TestPanel.requests("/api/device/emergency").size >= 3 && alert.visibility == View.VISIBLE }
        assertEquals("Tahliye", alert.text.toString())
        assertEquals(listOf("""{"alertId":"a1"}"""), TestPanel.bodies("/api/device/emergency/ack"))

        // An empty object from the server is the answer that must hide the alert.
        TestPanel.routes["/api/device/emergency"] = { TestPanel.json("{}") }
        activity.scope.launch { activity.showEmergency("tok") }
        TestPanel.waitFor { alert.visibility == View.GONE }
        activity.finish()
    }

    @Test
    fun `maintenance steps the app back for a bounded window, and zero ends it and brings the app back`() {
        // 500 minutes are asked for, but the window is capped, so 119 to 120 minutes remain: the
        // 120-minute limit less the time spent waiting.
        val activity = start("maintenance:500")
        TestPanel.waitFor { MaintenanceMode.active(prefs) }
        val minutes = (MaintenanceMode.until(prefs) - System.currentTimeMillis()) / 60_000.0
        assertTrue(minutes in 119.0..120.0)
        assertTrue(shadowOf(activity).isTaskMovedToBack)

        // minutesFrom("0") yields 0, which clears the end time and starts MainActivity again.
        showMaintenance(MaintenanceMode.minutesFrom("0"), activity)
        assertEquals(0L, MaintenanceMode.until(prefs))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.finish()
    }

    @Test
    fun `a screenshot of the window is posted as PNG with the token`() {
        val activity = start("screenshot")
        TestPanel.waitFor { TestPanel.requests("/api/device/screenshot").isNotEmpty() }
        val upload = TestPanel.requests("/api/device/screenshot")[0]
        assertEquals("tok", upload.getHeader("x-device-token"))
        assertEquals("image/png", upload.getHeader("Content-Type"))
        // A PNG starts with byte 0x89 and then "PNG". Reading four bytes as Latin-1 keeps 0x89 as
        // one character, and clone leaves the recorded body intact.
        assertEquals("\u0089PNG", upload.body.clone().readString(4, Charsets.ISO_8859_1))
        activity.finish()
    }

    @Test
    fun `maintenance windows are bounded and commands default to fifteen minutes`() {
        // An end equal to now is not active, while an end exactly 120 minutes ahead is; 1_001 is
        // one millisecond past that cap.
        assertFalse(MaintenanceMode.isActive(1_000, 1_000))
        assertTrue(MaintenanceMode.isActive(1_000 + 120 * 60_000L, 1_000))
        assertFalse(MaintenanceMode.isActive(1_001 + 120 * 60_000L, 1_000))
        // Zero minutes still opens a one-minute window, and 500 is clamped to 120.
        assertEquals(1_000 + 60_000L, MaintenanceMode.start(prefs, 0, 1_000))
        assertEquals(1_000 + 120 * 60_000L, MaintenanceMode.start(prefs, 500, 1_000))
        // Null, blank or non-numeric text gives 15. Other text is trimmed, values above 120 become
        // 120, and negatives become 0.
        assertEquals(listOf(15, 15, 15, 120, 0, 7), listOf(null, " ", "abc", "500", "-3", " 7 ").map { MaintenanceMode.minutesFrom(it) })
    }
}
