/*
 * Robolectric tests of the update paths of MainActivity against TestPanel, plus a plain test of
 * UpdateInstallGuard. Each Robolectric test marks the device as paired by writing device_token and
 * device_type before building the activity, and the events route answers every stream with an
 * update event. The first test follows an APK update through the unknown-sources permission to the
 * installer intent, and the second a renderer version loaded into the WebView; both check that the
 * work is not repeated.
 */
package com.galbevel.ekran

import android.content.Intent
import android.provider.Settings
import java.security.MessageDigest
import kotlinx.coroutines.launch
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("signage", 0)
    /**
     * Kept so tearDown can shut down the screen that start() built.
     */
    private var controller: ActivityController<MainActivity>? = null

    @Before
    fun setUp() {
        TestPanel.reset()
        TestPanel.routes["/api/device/events"] = { MockResponse().setBody("data: update\n\n") }
    }

    /** A screen left running would go on answering the next test's update events. */
    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
    }

    private fun start(type: String): MainActivity {
        prefs.edit().putString("device_token", "tok").putString("device_type", type).apply()
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { controller = it }.get()
    }

    @Test
    fun `a new app version is downloaded and handed to the installer once the permission is granted, and only once`() {
        val apk = "apk-bytes".toByteArray()
        // Lowercase hex SHA-256 of the served bytes, so the downloaded APK passes the checksum.
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        TestPanel.routes["/media/app.apk"] = { MockResponse().setBody(Buffer().write(apk)) }
        // The url is relative to the server, and assignedAt t1 becomes the second half of the
        // trigger key 1.0.200|t1.
        TestPanel.routes["/api/device/update-check"] = {
            TestPanel.json("""{"available":true,"version":"1.0.200","url":"media/app.apk","checksum":"$sha","assignedAt":"t1"}""")
        }
        val packages = shadowOf(app.packageManager)
        // With installs not allowed, the app is expected to open the unknown-sources settings and
        // record the update as awaiting permission.
        packages.setCanRequestPackageInstalls(false)
        val activity = start("video")
        val shadowApp = shadowOf(app)
        TestPanel.waitFor { shadowApp.peekNextStartedActivity()?.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES }
        assertEquals("1.0.200", UpdateInstallGuard.awaitingPermission(prefs)?.version)
        // Consumes the settings intent, so the next peek sees what comes after the grant.
        shadowApp.nextStartedActivity
        // Once the permission is granted, the waiting update must go on to an ACTION_VIEW intent
        // for the APK under the FileProvider path updates/update-1.0.200.apk.
        packages.setCanRequestPackageInstalls(true)
        TestPanel.waitFor { shadowApp.peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val install = shadowApp.nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.galbevel.ekran.fileprovider/updates/update-1.0.200.apk", install.data.toString())
        assertTrue(UpdateInstallGuard.alreadyTriggered(prefs, "1.0.200|t1"))
        assertNull(UpdateInstallGuard.awaitingPermission(prefs))

        // Drains every recorded start, so the final null check sees only what the repeated check
        // starts.
        while (shadowApp.nextStartedActivity != null) Unit
        val downloads = TestPanel.requests("/media/app.apk").size
        // A further check for the same version and assignment must neither download again nor
        // start anything, because the trigger key was marked.
        activity.scope.launch { activity.doUpdateCheck() }
        TestPanel.waitFor { TestPanel.requests("/api/device/update-check").size > 2 }
        // Gives background work after the checks time to show any unwanted download.
        Thread.sleep(200)
        assertEquals(downloads, TestPanel.requests("/media/app.apk").size)
        assertNull(shadowApp.nextStartedActivity)
    }

    @Test
    fun `a new renderer is looked up, stored, reported and loaded by the event page, once`() {
        TestPanel.routes["/api/device/renderer-check"] = { TestPanel.json("""{"available":true,"version":"r2"}""") }
        TestPanel.routes["/api/device/release-lookup"] = { TestPanel.json("""{"version":"r2","url":"x","folderUrl":"renderer/r2/"}""") }
        TestPanel.routes["/api/device/heartbeat"] = { TestPanel.json("{}") }
        // The device type etkinlik makes the activity load its page in webView.
        val activity = start("etkinlik")
        val web = shadowOf(activity.webView!!)
        TestPanel.waitFor { web.lastLoadedUrl == "${Constants.SERVER_URL}renderer/r2/index.html" }
        assertEquals("r2", prefs.getString("renderer_version", null))
        // A heartbeat must report rendererUpdateStatus as active.
        assertTrue(TestPanel.bodies("/api/device/heartbeat").any { it.contains("\"rendererUpdateStatus\":\"active\"") })
        // Later renderer checks still answer r2, and with r2 stored the release lookup must stay
        // at one request.
        TestPanel.waitFor(10) { TestPanel.requests("/api/device/renderer-check").size > 1 }
        assertEquals(1, TestPanel.requests("/api/device/release-lookup").size)
    }

    @Test
    fun `the install guard keys triggers by version and assignment and answers permission waits`() {
        // A null assignment leaves the key as the version followed by an empty part after the bar.
        val key = UpdateInstallGuard.triggerKey("2.1", null)
        assertEquals("2.1|", key)
        UpdateInstallGuard.markTriggered(prefs, key)
        assertTrue(UpdateInstallGuard.alreadyTriggered(prefs, key))
        // The same version under another assignment is a different key, so it counts as not yet
        // triggered.
        assertFalse(UpdateInstallGuard.alreadyTriggered(prefs, "2.1|t2"))
        UpdateInstallGuard.clearTrigger(prefs)
        assertFalse(UpdateInstallGuard.alreadyTriggered(prefs, key))

        // A blank version is not taken as a wait, and reading it back gives null.
        UpdateInstallGuard.markAwaitingPermission(prefs, "", "x")
        assertNull(UpdateInstallGuard.awaitingPermission(prefs))
        UpdateInstallGuard.markAwaitingPermission(prefs, "2.1", key)
        assertEquals(UpdateInstallGuard.AwaitingPermission("2.1", key), UpdateInstallGuard.awaitingPermission(prefs))
        UpdateInstallGuard.clearAwaitingPermission(prefs)
        assertNull(UpdateInstallGuard.awaitingPermission(prefs))

        // Each call passes two keys and whether installs are allowed. Differing keys, or a null
        // first key, give NORMAL; equal keys give INSTALL when allowed and WAIT when not.
        assertEquals(UpdateInstallGuard.PermissionStep.NORMAL, UpdateInstallGuard.permissionStep(key, "2.2|", true))
        assertEquals(UpdateInstallGuard.PermissionStep.NORMAL, UpdateInstallGuard.permissionStep(null, key, true))
        assertEquals(UpdateInstallGuard.PermissionStep.INSTALL, UpdateInstallGuard.permissionStep(key, key, true))
        assertEquals(UpdateInstallGuard.PermissionStep.WAIT, UpdateInstallGuard.permissionStep(key, key, false))
    }
}
