/*
 * Timestamps each message and writes it to logcat. When a token is set, it also posts the message
 * to the backend on a background coroutine.
 */
package com.galbevel.ekran

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Uzak loglama: [log] mesajı saat damgasıyla logcat'e yazar, token varsa
 * backend'e de gönderir. Gönderim hataları sessizce yutulur.
 */
object DeviceLogger {
    private const val TAG = "EkranLog"
    /**
     * SupervisorJob stops one failed send from cancelling the scope for later sends.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val fmt = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

    var token: String? = null

    fun log(message: String) {
        // SimpleDateFormat is not thread-safe, so access is synchronized.
        val stamped = "[${synchronized(fmt) { fmt.format(Date()) }}] $message"
        Log.d(TAG, stamped)
        // The token is copied here, so a later change does not affect this send. With no token,
        // the message goes only to logcat.
        val t = token ?: return
        scope.launch {
            try {
                ApiClient.service.sendLog(t, LogRequest(stamped))
            } catch (e: Exception) {
            }
        }
    }
}
