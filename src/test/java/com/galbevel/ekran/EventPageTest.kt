/*
 * Robolectric tests for the event device type. The /media/ route answers each file with its own
 * name as the body, so an asset's checksum is the SHA-256 of that name. The first test follows a
 * sync through downloads, cache files, WebView init and refresh, and a bridge observation, then
 * restarts with no sync route. The second test feeds background-player callbacks from two
 * generations.
 */
package com.galbevel.ekran

import android.view.View
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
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

@RunWith(RobolectricTestRunner::class)
class EventPageTest {
    private val files = RuntimeEnvironment.getApplication().filesDir
    private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    /**
     * Returns the URL and checksum already quoted as JSON strings, ready to splice into the sync
     * body.
     */
    private fun asset(name: String) = "\"media/$name\"" to "\"${sha(name.toByteArray())}\""

    @Before
    fun setUp() {
        TestPanel.reset()
        // The prefix matches any media file, and the body is the last path segment; for example,
        // "media/p1.png" serves the bytes of "p1.png".
        TestPanel.routes["/media/"] = { MockResponse().setBody(Buffer().writeUtf8(it.path!!.substringAfterLast('/'))) }
        RuntimeEnvironment.getApplication().getSharedPreferences("signage", 0).edit()
            .putString("device_token", "tok").putString("device_type", "etkinlik").apply()
    }

    @Test
    fun `an event device downloads its assets, caches the page data and hands it to the page`() {
        // A leftover folder for an event id that the sync does not contain, expected to be
        // deleted.
        File(files, "events/gone").mkdirs()
        val (p1, s1) = asset("p1.png"); val (p2, s2) = asset("p2.png"); val (v2, t2) = asset("v2.mp4")
        val (bg, bs) = asset("bg.mp4")
        TestPanel.routes["/api/device/sync"] = { TestPanel.json("""{"type":"etkinlik","content_version":5,
            "events":[{"id":"ev1","posterUrl":$p1,"posterChecksum":$s1},{"id":"ev2","posterUrl":$p2,"posterChecksum":$s2,"videoUrl":$v2,"videoChecksum":$t2}],
            "backgroundType":"video","backgroundUrl":$bg,"backgroundChecksum":$bs}""") }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        TestPanel.waitFor { activity.webView?.let { shadowOf(it).lastEvaluatedJavascript } != null }
        assertEquals(5, activity.prefs.getInt("event_version", -1))
        // ev2 has both a poster and a video, so its folder holds two files, while ev1 and the
        // background hold one each.
        assertEquals(listOf(1, 2, 1), listOf("events/ev1", "events/ev2", "bg").map { File(files, it).list()!!.size })
        assertFalse(File(files, "events/gone").exists())
        // The cached page data has its poster URLs rewritten to local file: URLs.
        assertTrue(File(files, "etkinlik_cache.json").readText().contains("\"posterUrl\":\"file:"))
        val web = shadowOf(activity.webView!!)
        assertEquals("${Constants.SERVER_URL}renderer/index.html", web.lastLoadedUrl)
        // The first delivery calls android_init behind a typeof check, so a page without that
        // function does not throw.
        assertTrue(web.lastEvaluatedJavascript.startsWith("if(typeof android_init==='function')android_init({"))
        assertEquals(View.VISIBLE, activity.backgroundPlayerView.visibility)
        assertEquals(1L, activity.bgGeneration)

        // Repeating the same sync must call refresh rather than init and leave bgGeneration at 1,
        // so the background player is not rebuilt.
        activity.scope.launch(Dispatchers.IO) { applySync(activity, "tok") }
        TestPanel.waitFor { web.lastEvaluatedJavascript.startsWith("if(typeof android_refresh") }
        assertEquals(1L, activity.bgGeneration)
        // getJavascriptInterface returns a plain Object, so observe is called by reflection with
        // the JSON the page would send.
        val bridge = web.getJavascriptInterface("EkranPlayback")
        bridge.javaClass.getMethod("observe", String::class.java).invoke(bridge,
            """{"kind":"show","slot":"frame","mono":1,"content":{"type":"poster","id":"ev1"}}""")
        assertEquals("ev1", PlaybackRecorder.get(activity).playerStatus()!!.content!!.id)
        controller.pause().stop().destroy()

        // With no sync route, the restarted activity can only build the page from
        // etkinlik_cache.json, so ev2 appearing in the script shows the cache was used.
        TestPanel.routes.remove("/api/device/sync")
        val restarted = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(shadowOf(restarted.webView!!).lastEvaluatedJavascript.contains("\"id\":\"ev2\""))
        restarted.finish()
    }

    @Test
    fun `a replaced background player's callbacks change nothing`() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val player = ExoPlayer.Builder(activity).build()
        activity.bgGeneration = 2
        // A listener for generation 1 while the activity is at 2 must not mark the first frame;
        // only the matching generation does.
        NativeBackgroundPlayerListener(1, activity, player).onRenderedFirstFrame()
        assertFalse(activity.bgFirstFrameLogged)
        NativeBackgroundPlayerListener(2, activity, player).onRenderedFirstFrame()
        assertTrue(activity.bgFirstFrameLogged)
        player.release()
        activity.finish()
    }
}
