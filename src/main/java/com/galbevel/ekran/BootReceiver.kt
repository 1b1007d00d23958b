package com.galbevel.ekran

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Açılışta KeepAliveService'i "BOOT" eylemiyle başlatır; servis uygulamayı öne getirir. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        context.startForegroundService(Intent(context, KeepAliveService::class.java).setAction("BOOT"))
    }
}
