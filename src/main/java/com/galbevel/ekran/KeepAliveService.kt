/*
 * Runs as a foreground service whose main-looper handler checks every ReturnPolicy.CHECK_EVERY_MS
 * whether to relaunch MainActivity, reading AppVisibility state and the "signage" preferences.
 * MaintenanceMode and UpdateInstallGuard can hold a relaunch back. A sticky restart or a BOOT
 * start launches the activity at once, and removing the task schedules the service to start again.
 */
package com.galbevel.ekran

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock

import androidx.core.app.NotificationCompat

class KeepAliveService : Service() {

    companion object {
        const val CHANNEL_ID = "ekran_keepalive"
        /**
         * startForeground rejects an id of 0, so this must stay non-zero.
         */
        const val NOTIF_ID = 1
    }

    private val handler = Handler(Looper.getMainLooper())

    // 30 sn'de bir uygulamanın öne getirilmesi gerekip gerekmediğini denetler.
    private val returnCheck = object : Runnable {
        // Reposts itself after each check, so the interval counts from the end of one run and the
        // loop lasts until onDestroy removes it.
        override fun run() {
            maybeReturnToFront()
            handler.postDelayed(this, ReturnPolicy.CHECK_EVERY_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        // The channel is created first because the notification is posted on CHANNEL_ID.
        startForeground(NOTIF_ID, buildNotification())
        // Uygulama görünür değilse ve gizlenme zamanı yoksa şimdiden başlat.
        if (!AppVisibility.visible && AppVisibility.hiddenSince == 0L) {
            // A hiddenSince of 0 means no timestamp; seeding it with now gives ReturnPolicy a
            // start point for the hidden time.
            AppVisibility.hidden(SystemClock.elapsedRealtime())
        }
        handler.postDelayed(returnCheck, ReturnPolicy.CHECK_EVERY_MS)
    }

    override fun onDestroy() {
        // Without this, the self-posting loop would keep running checks after the service is
        // destroyed.
        handler.removeCallbacks(returnCheck)
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent is what the system passes when it recreates this START_STICKY service;
        // only that case and BOOT launch the activity, and the restart from onTaskRemoved carries
        // no action.
        val shouldBringToFront = intent == null || intent.action == "BOOT"
        if (shouldBringToFront) {
            // Güncelleme kurulumu sürüyor olabilir; bu durumda uygulamayı öne getirme.
            val prefs = getSharedPreferences("signage", MODE_PRIVATE)
            // The update-install hold is checked only for the sticky restart, not for BOOT.
            if (intent == null && UpdateInstallGuard.holdRelaunch(prefs, BuildConfig.VERSION_NAME)) {
                DeviceLogger.log("KEEPALIVE: güncelleme kurulum penceresi açık olabilir, uygulama öne getirilmiyor")
                return START_STICKY
            }
            // Bakım modunda uygulamayı öne getirme
            if (MaintenanceMode.active(prefs)) {
                DeviceLogger.log("KEEPALIVE: bakım modu sürüyor, uygulama öne getirilmiyor")
            } else {
                launchMainActivity()
            }
        }
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        val restart = Intent(this, KeepAliveService::class.java)
        // The fixed request code 1 lets repeated task removals reuse one PendingIntent, so only
        // one restart alarm stays pending.
        val pi = PendingIntent.getService(
            this, 1, restart,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val am = getSystemService(ALARM_SERVICE) as AlarmManager
        // ELAPSED_REALTIME does not wake a sleeping device, so the restart comes about 5 s later
        // or on the next wake.
        am.set(
            AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime() + 5000,
            pi
        )
        super.onTaskRemoved(rootIntent)
    }

    private fun launchMainActivity() {
        val intent = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
    }

    /**
     * Bakım modu sürmüyorsa ve [ReturnPolicy] öyle karar verirse uygulamayı öne getirir.
     * Süresi dolmuş bakım kaydı burada temizlenir.
     */
    private fun maybeReturnToFront() {
        val now = SystemClock.elapsedRealtime()
        val prefs = getSharedPreferences("signage", MODE_PRIVATE)
        // MaintenanceMode compares against wall-clock time, while now is elapsedRealtime and feeds
        // only the visibility timer.
        if (MaintenanceMode.active(prefs)) return

        // A stored end that is not active is either past or more than MAX_MINUTES ahead, such as
        // 130 minutes; both cases are cleared here.
        if (MaintenanceMode.until(prefs) > 0L) {
            MaintenanceMode.clear(prefs)
            DeviceLogger.log("BAKIM: süre doldu, uygulama geri getiriliyor")
        }
        val isInteractive = (getSystemService(POWER_SERVICE) as PowerManager).isInteractive
        val updateInstallInFlight = UpdateInstallGuard.holdRelaunch(prefs, BuildConfig.VERSION_NAME)
        val decision = ReturnPolicy.shouldReturn(
            AppVisibility.visible,
            AppVisibility.hiddenSince,
            now,
            isInteractive,
            updateInstallInFlight
        )

        if (decision) {
            // Integer division truncates, so 750000 ms hidden logs as 12 minutes.
            val hiddenForMin = (now - AppVisibility.hiddenSince) / 60_000
            DeviceLogger.log("KEEPALIVE: uygulama $hiddenForMin dk arka planda kaldı, öne getiriliyor")
            // Eşiğin hemen yeniden yakalanmaması için sayacı sıfırla.
            AppVisibility.hidden(now)
            launchMainActivity()
        }
    }

    private fun buildNotification(): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("SCT Signage Yayın Servisi")
            .setContentText("Video oynatılıyor")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID, "SCT Signage Servisi",
            NotificationManager.IMPORTANCE_LOW
        ).apply { setShowBadge(false) }
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(channel)
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
