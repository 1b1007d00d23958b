package com.galbevel.ekran

import android.app.Activity
import android.app.Service
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog

/**
 * Android's part when the app runs here, left out of the normal test run: launches MainActivity,
 * starts the services and activities that the app asks for, keeps the main looper running in real
 * time for -Dekran.seconds, prints the app's log and writes the window as a PNG to -Dekran.shot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeviceHost {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        // Frames wait for the clock instead of moving it, so animations run in real time.
        ShadowChoreographer.setPaused(true)
        val application = RuntimeEnvironment.getApplication()
        val app = shadowOf(application)
        val services = mutableMapOf<String, ServiceController<Service>>()
        var controller: ActivityController<out Activity> = Robolectric.buildActivity(MainActivity::class.java).setup()
        val end = System.currentTimeMillis() + (System.getProperty("ekran.seconds") ?: "30").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50)
            try {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            } catch (e: NullPointerException) {
                // Robolectric's recreate() asks for window focus before a paused frame has drawn.
                println("HOST: $e")
            }
            app.nextStartedService?.let { intent ->
                println("HOST: servis başlatılıyor: $intent")
                @Suppress("UNCHECKED_CAST")
                services.getOrPut(intent.component!!.className) {
                    Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent).create()
                }.withIntent(intent).startCommand(0, services.size)
            }
            app.nextStartedActivity?.let { intent ->
                println("HOST: etkinlik isteniyor: $intent")
                // The operator allows installs from this app on the settings screen it opens.
                if (intent.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) shadowOf(application.packageManager).setCanRequestPackageInstalls(true)
                if (intent.component?.className == MainActivity::class.java.name) {
                    if (controller.get().isDestroyed) controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
                    else controller.newIntent(intent).resume()
                }
            }
        }
        System.getProperty("ekran.shot")?.let { path ->
            val root = controller.get().window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("HOST: ekran görüntüsü $path")
        }
        controller.pause().stop().destroy()
    }
}
