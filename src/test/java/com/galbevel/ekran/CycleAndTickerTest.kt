/*
 * Robolectric tests for cycle-media caching and the ticker bars. setUp serves two byte arrays as
 * media files and stores a video device token, and start launches MainActivity against the given
 * sync reply. Items carry the SHA-256 hex and size of their bytes, so a download can be compared
 * byte for byte with dl_<hash>.mp4 in filesDir.
 */
package com.galbevel.ekran

import android.view.View
import android.widget.TextView
import java.io.File
import java.security.MessageDigest
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class CycleAndTickerTest {
    /**
     * The two arrays hold different bytes, so they get different checksums and therefore different
     * cache file names.
     */
    private val a = ByteArray(3000) { it.toByte() }
    private val c = ByteArray(1000) { (it * 3).toByte() }
    /**
     * Lowercase SHA-256 hex, 64 characters, the form used both in item checksums and in dl_ file
     * names.
     */
    private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    private fun item(name: String, bytes: ByteArray) =
        """{"id":"$name","name":"$name","url":"media/$name.mp4","checksum":"${sha(bytes)}","size":${bytes.size}}"""

    @Before
    fun setUp() {
        TestPanel.reset()
        TestPanel.routes["/media/a.mp4"] = { MockResponse().setBody(Buffer().write(a)) }
        TestPanel.routes["/media/c.mp4"] = { MockResponse().setBody(Buffer().write(c)) }
        RuntimeEnvironment.getApplication().getSharedPreferences("signage", 0).edit()
            .putString("device_token", "tok").putString("device_type", "video").apply()
    }

    private fun start(sync: String): MainActivity {
        TestPanel.routes["/api/device/sync"] = { TestPanel.json(sync) }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun `cycle media is fetched into the cache, reported and kept with the playing items`() {
        // A dl_ file whose hash matches no item must be removed by the cache pass, and the wait
        // below includes that deletion.
        val stale = File(RuntimeEnvironment.getApplication().filesDir, "dl_${"0".repeat(64)}.mp4").apply { writeText("old") }
        // "a" is both in the playlist and in cycle_media. Because only "c" still needs a download,
        // the first cycle report already counts one ready out of two.
        val activity = start("""{"type":"video","content_version":1,"playlist":[${item("a", a)}],"cycle_media":[${item("a", a)},${item("c", c)}]}""")
        val cycle = { TestPanel.bodies("/api/device/download-progress").filter { it.contains("\"kind\":\"cycle\"") } }
        TestPanel.waitFor { cycle().any { it.contains("\"state\":\"done\"") } && !stale.exists() }
        val reports = cycle()
        assertTrue(reports.first().contains("\"state\":\"downloading\",\"ready\":1,\"items\":2,\"name\":\"c\""))
        assertTrue(reports.last().contains("\"state\":\"done\",\"ready\":2,\"items\":2"))
        assertArrayEquals(a, File(activity.filesDir, "dl_${sha(a)}.mp4").readBytes())
        assertArrayEquals(c, File(activity.filesDir, "dl_${sha(c)}.mp4").readBytes())
        // The playlist copy of "a" is kept apart, as playlist_0.mp4 with the same bytes.
        assertArrayEquals(a, File(activity.filesDir, "playlist_0.mp4").readBytes())
        val info = collectDeviceInfo(activity)!!
        // After the pass, device info reports both cycle files ready out of two.
        assertEquals(2 to 2, info.cycleFilesReady to info.cycleFilesTotal)
        activity.finish()
    }

    @Test
    fun `the ticker shows enabled bars with the clock on the named side, and a new sync replaces them`() {
        // Frames are paused, so they wait for the clock instead of advancing it.
        ShadowChoreographer.setPaused(true)
        val activity = start("""{"type":"video","content_version":1,"ticker":{"top":{"enabled":true,"text":"Merhaba","clockPosition":"right"},"bottom":{"enabled":false}}}""")
        val shown = { id: Int -> activity.findViewById<View>(id).visibility == View.VISIBLE }
        TestPanel.waitFor { shown(R.id.tickerTop) && activity.findViewById<TextView>(R.id.tickerTopClockRight).text.isNotEmpty() }
        assertEquals("Merhaba", activity.findViewById<TextView>(R.id.tickerTopText).text.toString())
        // The clock text must be two digits, a colon and two digits.
        assertTrue(activity.findViewById<TextView>(R.id.tickerTopClockRight).text.matches(Regex("\\d\\d:\\d\\d")))
        assertFalse(shown(R.id.tickerTopClockLeft) || shown(R.id.tickerBottom))

        // The new config names only a bottom bar. The top bar must then hide, which shows that the
        // config is replaced rather than merged.
        activity.applyTicker(TickerConfig(bottom = TickerPos(enabled = true, text = "Alt", clockPosition = "left")))
        TestPanel.waitFor { shown(R.id.tickerBottom) && activity.findViewById<TextView>(R.id.tickerBottomClockLeft).text.isNotEmpty() }
        assertFalse(shown(R.id.tickerTop) || shown(R.id.tickerBottomClockRight))
        activity.finish()
    }
}
