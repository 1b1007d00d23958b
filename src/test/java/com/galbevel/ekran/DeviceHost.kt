package com.galbevel.ekran

import android.app.Service
import android.content.Intent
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
import org.robolectric.util.ReflectionHelpers

/**
 * Android's part when the app runs here, left out of the normal test run: launches MainActivity,
 * starts the services and activities that the app asks for, keeps the main looper running in real
 * time for -Dekran.seconds, prints the app's log and writes the window as a PNG to -Dekran.shot.
 * With -Dekran.boot=true it sends BOOT_COMPLETED instead of launching. An activity whose task the
 * app moved to back is paused and stopped until the app starts it again; the URLs and scripts that
 * the app hands to its WebView are printed, since no page runs here.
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
        var controller: ActivityController<MainActivity>? = null
        // Each step lets the main looper run, where Robolectric's recreate() can throw once the
        // recreated activity is resumed: it asks for window focus before a paused frame has drawn.
        fun steps(vararg steps: () -> Any?) = steps.forEach { step ->
            try { step() } catch (e: NullPointerException) { println("HOST: $e") }
        }
        fun open(c: ActivityController<MainActivity>) = c.also {
            steps({ it.create() }, { it.start() }, { it.postCreate(null) }, { it.resume() }, { it.visible() }, { it.topActivityResumed(true) })
        }
        if (System.getProperty("ekran.boot") == "true") {
            println("HOST: açılış, BOOT_COMPLETED gönderiliyor")
            application.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        } else controller = open(Robolectric.buildActivity(MainActivity::class.java))
        var away = false
        var url: String? = null
        var script: String? = null
        val end = System.currentTimeMillis() + (System.getProperty("ekran.seconds") ?: "30").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50)
            steps({ shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) })
            app.nextStartedService?.let { intent ->
                println("HOST: servis başlatılıyor: $intent")
                @Suppress("UNCHECKED_CAST")
                val service = services.getOrPut(intent.component!!.className) {
                    Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent).also { steps({ it.create() }) }
                }
                steps({ service.withIntent(intent).startCommand(0, services.size) })
            }
            app.nextStartedActivity?.let { intent ->
                println("HOST: etkinlik isteniyor: $intent")
                // The operator allows installs from this app on the settings screen it opens.
                if (intent.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) shadowOf(application.packageManager).setCanRequestPackageInstalls(true)
                val current = controller
                if (intent.component?.className == MainActivity::class.java.name) {
                    if (current == null || current.get().isDestroyed) controller = open(Robolectric.buildActivity(MainActivity::class.java, intent))
                    else if (away) {
                        steps({ current.restart() }, { current.newIntent(intent) }, { current.resume() })
                        away = false
                        println("HOST: MainActivity öne geri geldi")
                    } else steps({ current.newIntent(intent) }, { current.resume() })
                }
            }
            val activity = controller?.get() ?: continue
            if (!away && shadowOf(activity).isTaskMovedToBack) {
                // Android pauses and stops the activity of a task moved to back.
                steps({ controller!!.pause() }, { controller!!.stop() })
                ReflectionHelpers.setField(shadowOf(activity), "isTaskMovedToBack", false)
                away = true
                println("HOST: görev arka plana alındı, MainActivity durduruldu")
            }
            val page = activity.webView?.let { shadowOf(it) } ?: continue
            if (page.lastLoadedUrl !== url) url = page.lastLoadedUrl.also { println("HOST: WebView yüklüyor: $it") }
            if (page.lastEvaluatedJavascript !== script) script = page.lastEvaluatedJavascript.also { println("HOST: WebView betiği: ${it?.take(600)}") }
        }
        val last = controller ?: return
        System.getProperty("ekran.shot")?.let { path ->
            val root = last.get().window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("HOST: ekran görüntüsü $path")
        }
        if (!away) steps({ last.pause() }, { last.stop() })
        steps({ last.destroy() })
    }
}
