package com.galbevel.ekran

object NativeBackgroundPolicy {
    fun needsPlayerRebuild(
        currentSourceKey: String?,
        requestedSourceKey: String,
        hasPlayer: Boolean,
        degradedBackoff: Boolean = false
    ): Boolean {
        // While backing off, never rebuild, even with no player or a changed source.
        return !degradedBackoff && (currentSourceKey != requestedSourceKey || !hasPlayer)
    }

    // Playback states: 1 = idle, 2 = buffering, 3 = ready, 4 = ended.
    fun stallReason(
        playbackState: Int,
        nowMs: Long,
        stateChangedAtMs: Long,
        lastRenderedFrameAtMs: Long
    ): String? {
        return when {
            playbackState == 2 && nowMs - stateChangedAtMs > 20_000L -> "buffering-20s"
            playbackState == 3 && nowMs - lastRenderedFrameAtMs > 15_000L -> "no-rendered-frame-15s"
            playbackState == 1 && nowMs - stateChangedAtMs > 10_000L -> "idle-10s"
            // Ended is always a stall, with no grace period.
            playbackState == 4 -> "unexpected-ended"
            else -> null
        }
    }
}
