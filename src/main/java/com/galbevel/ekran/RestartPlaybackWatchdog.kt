/*
 * Runs one polling coroutine per call on the activity's scope. Every five seconds it samples the
 * main player's item index and position. When the player has moved on, it stores that sample and
 * records progress. When the player has an error, is idle or ended, or shows the same sample
 * twice, it logs the reason and replays the given files.
 */
package com.galbevel.ekran

import android.os.SystemClock
import androidx.media3.common.Player
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Çalışan bekçiyi yenisiyle değiştirir: birkaç saniyede bir ana oynatıcıya bakar; durmuş, hata
 * vermiş ya da ilerlememişse kaydeder ve [activeFiles] dosyalarını yeniden oynatır.
 */
internal fun restartPlaybackWatchdog(activity: MainActivity, activeFiles: List<File>) {
    // Cancelling first keeps one watchdog per activity, so two loops never both restart playback.
    activity.watchdogJob?.cancel()
    activity.watchdogJob = activity.scope.launch {
        var last: Pair<Int, Long>? = null
        while (isActive) {
            delay(5_000)
            val player = activity.player ?: continue
            val now = player.currentMediaItemIndex to player.currentPosition
            val reason = when {
                player.playerError != null -> "hata"
                player.playbackState == Player.STATE_IDLE || player.playbackState == Player.STATE_ENDED -> "durdu"
                // The same index and position as five seconds earlier, such as (2, 41000) twice,
                // counts as a stall. Since last starts as null, the first sample can never match.
                now == last -> "ilerlemiyor"
                else -> null
            }
            if (reason == null) {
                last = now
                PlaybackRecorder.get(activity).observe(PlaybackObservation(kind = "progress", slot = "main", mono = SystemClock.elapsedRealtime().toDouble()))
                continue
            }
            DeviceLogger.log("WATCHDOG: oynatıcı $reason, ${activeFiles.size} dosya yeniden oynatılıyor")
            // Clearing last after a restart means the first sample after it cannot be judged a
            // stall against the old position.
            last = null
            activity.playPlaylist(activeFiles, activity.audioFlags)
        }
    }
}
