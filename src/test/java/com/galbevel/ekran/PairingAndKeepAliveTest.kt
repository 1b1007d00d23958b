/*
 * Runs MainActivity under Robolectric against TestPanel to check two flows from end to end. The
 * first is pairing through the pending-events stream until an event with a token arrives and the
 * controller holds a new, paired activity. The second is the keep-alive service, which starts the
 * hidden activity again except while maintenance or the installer hold is set. setUp clears
 * TestPanel's routes, its recorded requests and DeviceLogger.token, so one test's routes, requests
 * and logging token do not leak into the next.
 */
package com.galbevel.ekran

import android.content.Intent
import android.view.View
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PairingAndKeepAliveTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestPanel.reset()
        DeviceLogger.token = null
    }

    @Test
    fun `pairs after a taken code and a tokenless event, then opens the stream and logs remotely`() {
        // A stored pending code is shown again; the panel says it is taken, so a new one follows.
        app.getSharedPreferences("signage", 0).edit().putString("pending_code", "123456").apply()
        // Counts stream openings per code. merge returns the new count, so the first request for a
        // code sees 1 and gets an event without deviceToken, which must not pair; each later
        // request gets the event with the token.
        val hits = mutableMapOf<String, Int>()
        TestPanel.routes["/api/device/pending-events/"] = { request ->
            val code = request.path!!.substringAfterLast('/')
            when {
                // The stored code is answered with 409, so the app must drop it and show a freshly
                // generated code.
                code == "123456" -> MockResponse().setResponseCode(409)
                hits.merge(code, 1, Int::plus) == 1 -> MockResponse().setBody("data: {\"type\":\"video\"}\n\n")
                else -> MockResponse().setBody("data: {\"deviceToken\":\"tok\",\"type\":\"video\",\"orientation\":\"dikey\"}\n\n")
            }
        }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val unpaired = controller.get()
        // The stored code must first be requested, and only then is the shown code expected to
        // change.
        TestPanel.waitFor(15) { TestPanel.requests("/api/device/pending-events/123456").isNotEmpty() }
        TestPanel.waitFor(15) { unpaired.pairingCodeText.text.toString() != "123456" }
        val newCode = unpaired.pairingCodeText.text.toString()
        assertTrue(newCode.matches(Regex("\\d{6}")))
        // The new code is kept in pending_code, so it would be shown again after a restart.
        assertEquals(newCode, unpaired.prefs.getString("pending_code", null))

        // Pairing ends with the controller holding a different activity instance, which the test
        // waits up to 30 s for.
        TestPanel.waitFor(30) { controller.get() !== unpaired }
        // Two or more openings of the new code show that the tokenless first event did not pair
        // and the stream was opened again.
        assertTrue(hits[newCode]!! >= 2)
        val prefs = controller.get().prefs
        assertEquals("tok", prefs.getString("device_token", null))
        assertEquals("dikey", prefs.getString("device_orientation", null))
        assertFalse(prefs.contains("pending_code"))
        assertEquals(View.GONE, controller.get().findViewById<View>(R.id.pairingLayout).visibility)

        // TestPanel has no route for these paths and answers them with 404, so the test only
        // checks that the requests were made and carried the stored token.
        TestPanel.waitFor { TestPanel.requests("/api/device/events").isNotEmpty() && TestPanel.requests("/api/device/log").isNotEmpty() }
        assertEquals("tok", TestPanel.requests("/api/device/events")[0].getHeader("x-device-token"))
        val logs = TestPanel.requests("/api/device/log")
        assertTrue(logs.all { it.getHeader("x-device-token") == "tok" })
        // No remote log body may contain the text EŞLEŞTİRME.
        assertFalse(TestPanel.bodies("/api/device/log").any { it.contains("EŞLEŞTİRME") })
        controller.destroy()
    }

    @Test
    fun `keep-alive brings the hidden app back, not in maintenance nor the installer's hold`() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val shadowApp = shadowOf(app)
        // Setting up the activity starts KeepAliveService. Robolectric only records that start, so
        // the test builds the service from the recorded intent and runs onStartCommand itself.
        val started = shadowApp.nextStartedService
        assertEquals(KeepAliveService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(KeepAliveService::class.java, started).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertTrue(AppVisibility.visible)
        // Pausing clears AppVisibility.visible, the state in which keep-alive is expected to bring
        // the activity back.
        controller.pause()
        assertFalse(AppVisibility.visible)
        val prefs = controller.get().prefs
        val looper = ShadowLooper.shadowMainLooper()

        // Four idled minutes after MaintenanceMode.start(prefs, 10), no activity start is
        // recorded.
        MaintenanceMode.start(prefs, 10)
        looper.idleFor(Duration.ofMinutes(4))
        assertNull(shadowApp.nextStartedActivity)

        // A maintenance_until of 1 lies in the past, so the next check is expected to clear it to
        // 0. The installer mark set next still holds the restart back on its own.
        prefs.edit().putLong("maintenance_until", 1L).apply()
        UpdateInstallGuard.markInstallerShown(prefs, "9.0.0")
        looper.idleFor(Duration.ofMinutes(1))
        assertEquals(0L, MaintenanceMode.until(prefs))
        assertNull(shadowApp.nextStartedActivity)

        // Once the installer mark is cleared, 31 s of main-looper time is enough for keep-alive to
        // start MainActivity.
        UpdateInstallGuard.clearInstallerShown(prefs)
        looper.idleFor(Duration.ofSeconds(31))
        assertEquals(MainActivity::class.java.name, shadowApp.nextStartedActivity.component!!.className)

        // The boot broadcast must start the service with action BOOT, and running that start must
        // launch MainActivity.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        looper.idle()
        val boot = shadowApp.nextStartedService
        assertEquals("BOOT", boot.action)
        Robolectric.buildService(KeepAliveService::class.java, boot).create().startCommand(0, 2)
        assertEquals(MainActivity::class.java.name, shadowApp.nextStartedActivity.component!!.className)

        // Removing the task must leave an alarm scheduled in AlarmManager.
        service.onTaskRemoved(null)
        assertNotNull(shadowOf(app.getSystemService(android.app.AlarmManager::class.java)).peekNextScheduledAlarm())
        controller.stop().destroy()
    }
}
