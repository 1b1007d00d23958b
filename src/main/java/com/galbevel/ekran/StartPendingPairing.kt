/*
 * Polls the server for the pending pairing code's event stream until paired. Each attempt holds
 * one long read, and after any failure, 409 or closed stream, it waits five seconds and retries.
 * On success it saves the device settings and recreates the activity.
 */
package com.galbevel.ekran

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

suspend fun CoroutineScope.startPendingPairing(activity: MainActivity, code: Ref.ObjectRef<String>) {
while (isActive) {
try {
// A zero read timeout disables it, so the stream can stay open while waiting for pairing.
val client = OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).connectTimeout(30, TimeUnit.SECONDS).build()
val req = Request.Builder().url("${Constants.SERVER_URL}api/device/pending-events/${code.element}").build()
val response = client.newCall(req).execute()
var paired = false
response.use { res ->
if (res.code == 409) {
code.element = activity.randomPairingCode()
activity.prefs.edit().putString("pending_code", code.element).apply()
withContext(Dispatchers.Main) { activity.pairingCodeText.text = code.element }
return@use
}
val source = res.body?.source() ?: return@use
source.use { stream ->
// Event stream: the first "data: " line carries the pairing result
while (isActive) {
val line = stream.readUtf8Line() ?: break
if (line.startsWith("data: ")) {
val eventJson = JSONObject(line.removePrefix("data: "))
val token = eventJson.getString("deviceToken")
// A missing type or orientation falls back to defaults.
val type = eventJson.optString("type", "etkinlik")
val orientation = eventJson.optString("orientation", "yatay")
activity.prefs.edit()
.putString("device_token", token)
.putString("device_type", type)
.putString("device_orientation", orientation)
.remove("pending_code")
.apply()
withContext(Dispatchers.Main) { activity.recreate() }
paired = true
break
}
}
}
}
if (paired) return
} catch (e: Exception) {
}
delay(5_000)
}
}
