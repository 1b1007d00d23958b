/*
 * Pure decision rules used around a Media3 player: whether to rebuild it for a source, and whether
 * its current state counts as a stall.
 */
package com.galbevel.ekran

import androidx.media3.common.Player

object NativeBackgroundPolicy {
    fun needsPlayerRebuild(
        currentSourceKey: String?,
        requestedSourceKey: String,
        hasPlayer: Boolean,
        degradedBackoff: Boolean = false
    ): Boolean {
        // Backoff wins over everything: differing keys with degradedBackoff true still return
        // false.
        return !degradedBackoff && (currentSourceKey != requestedSourceKey || !hasPlayer)
    }

    fun stallReason(
        playbackState: Int,
        nowMs: Long,
        stateChangedAtMs: Long,
        lastRenderedFrameAtMs: Long
    ): String? {
        return when {
            // Buffering is timed from the last state change: 20001 ms gives a reason, 20000 ms
            // gives none.
            playbackState == Player.STATE_BUFFERING && nowMs - stateChangedAtMs > 20_000L -> "buffering-20s"
            // Ready is timed from the last rendered frame, not the state change.
            playbackState == Player.STATE_READY && nowMs - lastRenderedFrameAtMs > 15_000L -> "no-rendered-frame-15s"
            playbackState == Player.STATE_IDLE && nowMs - stateChangedAtMs > 10_000L -> "idle-10s"
            // Ended counts as a stall at once, with no time check.
            playbackState == Player.STATE_ENDED -> "unexpected-ended"
            else -> null
        }
    }
}
