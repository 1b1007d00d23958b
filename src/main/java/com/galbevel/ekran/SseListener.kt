/*
 * Holds a long-lived HTTP event stream to the server and turns each incoming line into an action
 * on the activity. startSseListener loops while its scope is active: it connects, runs an update
 * check and launches watchUpdates, then reads lines until the stream ends or fails, and waits five
 * seconds before reconnecting. applySync fetches the sync payload and, by its type and stored
 * version, swaps in a playlist, a single content item or event media. The downloads and swaps run
 * under videoSyncMutex or eventSyncMutex, which the update branch here also takes.
 */
package com.galbevel.ekran

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

internal suspend fun CoroutineScope.startSseListener(activity: MainActivity, token: String) {
    while (isActive) {
        try {
            // A read timeout of zero disables it, so an idle stream with no events is not dropped;
            // only connecting is bounded, at 30 seconds.
            val client = OkHttpClient.Builder()
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .build()
            val request = Request.Builder()
                .url("${Constants.SERVER_URL}api/device/events")
                .header("x-device-token", token)
                .build()

            client.newCall(request).execute().use { response ->
                activity.doUpdateCheck()
                // Launched in the activity's scope, not this one, so it outlives the connection;
                // every reconnect launches another.
                activity.scope.launch { watchUpdates(activity, token) }
                response.body?.source()?.use { src ->
                    // Each event arrives as a "data: <command>" line
                    while (isActive) {
                        // Null marks end of stream; breaking out closes the source and response,
                        // then the loop pauses and reconnects.
                        val line = src.readUtf8Line()
                        if (line == null) break
                        // Matching is by prefix and the first matching branch wins; lines matching
                        // none are ignored.
                        when {
                            // Runs on the main thread and the read loop waits for it to finish.
                            line.startsWith("data: screenshot") -> withContext(Dispatchers.Main) {
                                activity.takeScreenshot(token)
                            }
                            // Launched separately, so reading continues while the emergency is
                            // shown.
                            line.startsWith("data: emergency") -> activity.scope.launch { activity.showEmergency(token) }
                            line.startsWith("data: maintenance") -> {
                                // For "data: maintenance:15", substringAfter gives ":15" and
                                // removePrefix leaves "15" for minutesFrom.
                                val minutes = MaintenanceMode.minutesFrom(
                                    line.substringAfter("data: maintenance").removePrefix(":")
                                )
                                withContext(Dispatchers.Main) {
                                    showMaintenance(minutes, activity)
                                }
                            }
                            line.startsWith("data: update") -> {
                                activity.doUpdateCheck()
                                activity.doRendererCheck()
                                // Only "etkinlik" devices refresh event content here; other types
                                // get just the two checks.
                                if (activity.prefs.getString("device_type", null) == "etkinlik") {
                                    val sync = ApiClient.service.sync(token)
                                    sync.orientation?.let { orientation ->
                                        if (orientation != activity.prefs.getString("device_orientation", "yatay")) {
                                            activity.prefs.edit().putString("device_orientation", orientation).apply()
                                        }
                                    }
                                    // The same download, cache write, version record and display
                                    // sequence as applySync's etkinlik branch.
                                    MainActivity.eventSyncMutex.withLock {
                                        withContext(Dispatchers.IO) {
                                            activity.downloadEventMedia(sync)
                                        }
                                        val json = activity.buildEtkinlikJson(sync)
                                        activity.writeEtkinlikCacheAtomic(json)
                                        activity.prefs.edit().putInt("event_version", sync.contentVersion).apply()
                                        withContext(Dispatchers.Main) {
                                            activity.showEtkinlik(sync, json)
                                        }
                                    }
                                }
                            }
                            line.startsWith("data: sync") -> applySync(activity, token)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Connection lost or failed: reconnect after the pause below
        }
        // Reached after a normal end of stream or any caught failure, so reconnects are spaced
        // five seconds apart.
        delay(5000)
    }
}

/**
 * The "data: sync" handling, shared by the event stream and the first sync at start.
 */
internal suspend fun applySync(activity: MainActivity, token: String) {
    val sync = ApiClient.service.sync(token)
    // These three apply on every video sync, whether or not the content version changed.
    if (sync.type == "video") activity.applyTicker(sync.ticker)
    if (sync.type == "video") activity.applyVideoFitMode(sync.videoFitMode)
    if (sync.type == "video") activity.applyCycleMedia(sync.cycleMedia, token)
    // With no stored version the comparison is against -1.
    val currentVersion = activity.prefs.getInt("content_version", -1)
    val playlist = sync.playlist
    val url = sync.content?.url
    // A non-empty video playlist takes precedence; otherwise a content URL, and only then the
    // etkinlik branch.
    if (sync.type == "video" && playlist != null && playlist.isNotEmpty()) {
        if (sync.contentVersion != currentVersion) {
            activity.streamUntilLocal(sync, playlist)
            // Prefs are updated only after a successful swap, so a failed one is retried on the
            // next sync because the stored version still differs.
            val swapped = MainActivity.videoSyncMutex.withLock {
                activity.downloadAndSwapPlaylist(playlist, token, sync.contentVersion)
            }
            if (swapped) {
                activity.prefs.edit()
                    .putInt("content_version", sync.contentVersion)
                    .putInt("playlist_count", playlist.size)
                    .apply()
            }
        }
    } else if (url != null &&
        !(sync.contentVersion == currentVersion &&
            url == activity.prefs.getString("content_url", null))
    ) {
        // Single content item changed: download it and swap it in
        activity.streamUntilLocal(sync, listOfNotNull(sync.content))
        // Reached unless both version and URL match the stored ones; a new URL with an unchanged
        // version still downloads.
        val swapped = MainActivity.videoSyncMutex.withLock {
            activity.downloadAndSwap(
                activity.resolveUrl(url),
                sync.content?.checksum,
                token,
                sync.contentVersion,
                sync.content?.audioEnabled ?: false,
                sync.content?.let { activity.videoItemMeta(it) },
                sync.content?.size
            )
        }
        if (swapped) {
            activity.prefs.edit()
                .putInt("content_version", sync.contentVersion)
                .putString("content_url", url)
                .apply()
        }
    } else if (sync.type == "etkinlik") {
        // event_version is written but not compared here, so this branch runs on every sync it
        // reaches.
        MainActivity.eventSyncMutex.withLock {
            withContext(Dispatchers.IO) {
                activity.downloadEventMedia(sync)
            }
            val json = activity.buildEtkinlikJson(sync)
            activity.writeEtkinlikCacheAtomic(json)
            activity.prefs.edit().putInt("event_version", sync.contentVersion).apply()
            withContext(Dispatchers.Main) {
                activity.showEtkinlik(sync, json)
            }
        }
    }
    // Runs last, after any playlist or item swap above.
    if (sync.type == "video") activity.startCycleDownload(token)
}
