/*
 * A Robolectric test of the heartbeat and the playback-event upload. It seeds prefs, a maintenance
 * window and two queued records, and lets the upload route accept only the first event id of each
 * batch. It then checks the heartbeat fields and that exactly one record left the queue. Finally
 * it destroys the activity during a shown video and checks that the last record is closed as
 * interrupted.
 */
package com.galbevel.ekran

import com.google.gson.JsonPrimitive
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HeartbeatTest {
    @Test
    fun `the heartbeat carries versions, device info, player status and maintenance, then the accepted records leave the queue`() {
        TestPanel.reset()
        val app = RuntimeEnvironment.getApplication()
        val prefs = app.getSharedPreferences("signage", 0)
        prefs.edit().putString("device_token", "tok").putString("device_type", "video")
            .putInt("content_version", 3).putString("renderer_version", "r7").apply()
        val until = MaintenanceMode.start(prefs, 10)
        val log = PlaybackRecorder.get(app)
        repeat(2) { log.observe(PlaybackObservation(kind = "program", version = JsonPrimitive(it))) }
        val queued = log.pending()
        TestPanel.routes["/api/device/heartbeat"] = { TestPanel.json("{}") }
        TestPanel.routes["/api/device/playback-events"] = {
            TestPanel.json("""{"accepted":["${Regex("\"events\":\\[\\{\"id\":\"([^\"]+)").find(it.body.clone().readUtf8())!!.groupValues[1]}"]}""")
        }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        TestPanel.waitFor { TestPanel.requests("/api/device/playback-events").isNotEmpty() && log.pending() < queued }
        val beat = TestPanel.bodies("/api/device/heartbeat").first { it.contains("\"kind\":\"heartbeat\"") }
        listOf("\"playingVersion\":3", "\"appVersion\":\"1.0.171\"", "\"rendererVersion\":\"r7\"", "\"sdk\":35",
            "\"cycleFilesTotal\":0", "\"player\":{\"v\":1", "\"maintenanceUntil\":$until").forEach { assertTrue(it, beat.contains(it)) }
        // With one id accepted, the queue shrinks by exactly one.
        assertEquals(queued - 1, log.pending())

        log.observe(PlaybackObservation(kind = "show", slot = "main", mono = 0.0, content = PlaybackContent(type = "video", id = "v")))
        // Progress at mono 2000 follows a show at 0, so destroying the activity should close that
        // show with 2000 ms and reason interrupted.
        log.observe(PlaybackObservation(kind = "progress", mono = 2_000.0))
        controller.pause().stop().destroy()
        var last: PlaybackRecord? = null
        // The callback accepts nothing and only keeps the batch's last record for the check.
        runBlocking { log.flush { batch -> last = batch.events.last(); emptyList() } }
        assertEquals("interrupted" to 2_000L, last!!.reason to last!!.durationMs)
    }
}
