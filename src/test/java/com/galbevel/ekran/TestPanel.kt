package com.galbevel.ekran

import android.os.Looper
import java.time.Duration
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** One MockWebServer as the panel for the whole run; `ekran.server` points the app at it. */
object TestPanel {
    /** Path prefix → answer; the longest matching prefix answers. */
    val routes = ConcurrentHashMap<String, (RecordedRequest) -> MockResponse>()
    val seen: MutableList<RecordedRequest> = Collections.synchronizedList(mutableListOf())
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                seen += request
                val route = routes.keys.filter { request.path!!.startsWith(it) }.maxByOrNull { it.length }
                return route?.let { routes[it]!!(request) } ?: MockResponse().setResponseCode(404)
            }
        }
        start()
        System.setProperty("ekran.server", url("/").toString())
    }

    fun reset() {
        server.url("/")
        routes.clear()
        seen.clear()
    }

    fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    fun requests(path: String) = synchronized(seen) { seen.filter { it.path!!.startsWith(path) } }

    fun bodies(path: String) = requests(path).map { it.body.clone().readUtf8() }

    /** Runs the main looper until [done] holds; the app's network work runs on real threads. */
    fun waitFor(seconds: Long = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }
}
