/*
 * Robolectric tests of the video path against TestPanel. A paired video device syncs a two-item
 * playlist, downloads and checks the files, and swaps them into playlist_N.mp4 for the player.
 * After a restart it plays them again without sending more download progress. The second test
 * drives downloadResumable and downloadAndSwapPlaylist directly for resume, checksum failure and a
 * failed item.
 */
package com.galbevel.ekran

import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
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

@RunWith(RobolectricTestRunner::class)
class VideoTest {
    /**
     * Two arrays differing in length and content, so a mix-up fails the byte comparisons.
     */
    private val a = ByteArray(3000) { it.toByte() }
    private val b = ByteArray(2000) { (it * 7).toByte() }

    private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    private fun media(bytes: ByteArray) = MockResponse().setBody(Buffer().write(bytes))
    /**
     * Builds one sync item whose checksum and size match the served bytes.
     */
    private fun item(name: String, bytes: ByteArray, audio: Boolean) =
        """{"id":"$name","name":"$name","url":"media/$name.mp4","checksum":"${sha(bytes)}","size":${bytes.size},"audioEnabled":$audio}"""

    @Before
    fun setUp() {
        TestPanel.reset()
        TestPanel.routes["/media/a.mp4"] = { media(a) }
        TestPanel.routes["/media/b.mp4"] = { media(b) }
    }

    @Test
    fun `a paired video device downloads, swaps in and plays the playlist, and plays it again after a restart`() {
        // content_version 3 must end up stored once the swap has finished.
        TestPanel.routes["/api/device/sync"] = {
            TestPanel.json("""{"type":"video","content_version":3,"playlist":[${item("a", a, true)},${item("b", b, false)}]}""")
        }
        RuntimeEnvironment.getApplication().getSharedPreferences("signage", 0).edit()
            .putString("device_token", "tok").putString("device_type", "video").apply()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        TestPanel.waitFor { TestPanel.bodies("/api/device/download-progress").any { it.contains("\"state\":\"done\"") } }
        assertEquals(3, activity.prefs.getInt("content_version", -1))
        assertArrayEquals(a, File(activity.filesDir, "playlist_0.mp4").readBytes())
        assertArrayEquals(b, File(activity.filesDir, "playlist_1.mp4").readBytes())
        // audioEnabled is kept per playlist index.
        assertEquals(listOf(true, false), (0..1).map { activity.prefs.getBoolean("playlist_${it}_audio", false) })
        assertEquals(2, activity.player!!.mediaItemCount)
        // The player is expected to play the local copies, not the server urls.
        assertEquals("file", activity.player!!.getMediaItemAt(1).localConfiguration!!.uri.scheme)
        val progress = TestPanel.bodies("/api/device/download-progress")
        assertTrue(progress.first().contains("\"streaming\":true"))
        assertTrue(progress.last().contains("\"state\":\"done\""))
        controller.pause().stop().destroy()

        // Right after setup, the restarted activity already has both items in its player.
        val restarted = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(2, restarted.player!!.mediaItemCount)
        TestPanel.waitFor { TestPanel.requests("/api/device/sync").size == 2 }
        Thread.sleep(300)
        // A second sync of the same content must send no further progress, and the sleep gives
        // background work time to show it.
        assertEquals(progress.size, TestPanel.requests("/api/device/download-progress").size)
        restarted.finish()
    }

    @Test
    fun `downloads resume from the tmp file, a checksum mismatch keeps nothing, a failed item drops the new files`() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dest = File(activity.filesDir, "r.mp4")
        // The .tmp already holds the first 1000 bytes, so the download must ask for bytes=1000-
        // and append the 206 body to them.
        File(dest.path + ".tmp").writeBytes(a.copyOf(1000))
        TestPanel.routes["/media/r.mp4"] = { request ->
            assertEquals("bytes=1000-", request.getHeader("Range"))
            media(a.copyOfRange(1000, a.size)).setResponseCode(206)
        }
        assertTrue(activity.downloadResumable(activity.resolveUrl("media/r.mp4"), dest, sha(a)))
        assertArrayEquals(a, dest.readBytes())

        val bad = File(activity.filesDir, "bad.mp4")
        // b's bytes checked against a's hash give false and leave neither the file nor its .tmp.
        assertFalse(activity.downloadResumable(activity.resolveUrl("media/b.mp4"), bad, sha(a)))
        assertFalse(bad.exists() || File(bad.path + ".tmp").exists())

        val sent = mutableListOf<DownloadProgressRequest>()
        val tracker = DownloadProgressTracker(4, listOf(3000L, 10L), listOf("a", "x"), 1, { false }, { 0L }, { sent += it })
        // TestPanel has no route for missing.mp4 and answers it with 404, so the second item
        // fails.
        val items = listOf(SyncContent(url = "media/a.mp4", checksum = sha(a)), SyncContent(url = "media/missing.mp4", checksum = null))
        // The failed item makes the whole swap return false, send a last failed state, remove the
        // _new.mp4 files and leave content_version unset.
        assertFalse(runBlocking { downloadAndSwapPlaylist(4, items, activity, tracker, emptySet(), "tok") })
        assertEquals("failed", sent.last().state)
        assertTrue(activity.filesDir.listFiles()!!.none { it.name.endsWith("_new.mp4") })
        assertEquals(-1, activity.prefs.getInt("content_version", -1))
        activity.finish()
    }
}
