/*
 * Listens to the ExoPlayer that plays the native background and records its timing and health on
 * the activity. Every callback first compares its own generation with activity.bgGeneration and
 * returns if they differ, so events from a replaced player are ignored. State changes add
 * buffering periods to a running total. The first rendered frame clears the degraded flag, hides
 * the fallback and logs startup latency once. Errors schedule a recovery on the player view's
 * queue.
 */
package com.galbevel.ekran

import android.os.SystemClock
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer

class NativeBackgroundPlayerListener(
        private val generation: Long,
        private val activity: MainActivity,
        private val player: ExoPlayer,
    ) : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            if (generation != activity.bgGeneration) return
            activity.bgStateChangedAtMs = SystemClock.elapsedRealtime()
            // Rebuffer süresi: buffering başlayınca işaretle, çıkınca ekle.
            if (state == Player.STATE_BUFFERING && activity.bgBufferingStartedAtMs == 0L) {
                // The start is marked only once, so repeated BUFFERING events keep the first
                // timestamp.
                activity.bgBufferingStartedAtMs = activity.bgStateChangedAtMs
            } else if (state != Player.STATE_BUFFERING && activity.bgBufferingStartedAtMs != 0L) {
                // Example: buffering from 1000 ms to 1600 ms adds 600 ms, then the marker returns
                // to 0, meaning no buffering is in progress.
                activity.bgTotalBufferingMs += activity.bgStateChangedAtMs - activity.bgBufferingStartedAtMs
                activity.bgBufferingStartedAtMs = 0L
            }
            val stateName =
                when (state) {
                    Player.STATE_IDLE -> "IDLE"
                    Player.STATE_BUFFERING -> "BUFFERING"
                    Player.STATE_READY -> "READY"
                    Player.STATE_ENDED -> "ENDED"
                    else -> state.toString()
                }
            DeviceLogger.log("BG_NATIVE_STATE: state=$stateName isPlaying=${player.isPlaying}")
        }

        override fun onRenderedFirstFrame() {
            if (generation != activity.bgGeneration) return
            val now = SystemClock.elapsedRealtime()
            activity.bgLastFrameAtMs = now
            activity.bgDegraded = false
            activity.hideNativeBackgroundFallback()
            if (!activity.bgFirstFrameLogged) {
                activity.bgFirstFrameLogged = true
                DeviceLogger.log("BG_NATIVE_FIRST_FRAME: latencyMs=${now - activity.bgPlayerCreatedAtMs}")
            }
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            if (generation != activity.bgGeneration) return
            DeviceLogger.log(
                "BG_NATIVE_FORMAT: ${videoSize.width}x${videoSize.height} " +
                    "ratio=${videoSize.pixelWidthHeightRatio}",
            )
        }

        override fun onPlayerError(error: PlaybackException) {
            if (generation != activity.bgGeneration) return
            DeviceLogger.log(
                "BG_NATIVE_ERROR: code=${error.errorCodeName} " +
                    "cause=${error.cause?.javaClass?.simpleName ?: error.javaClass.simpleName}",
            )
            // Recovery runs later on the view's queue, so the generation is checked again in case
            // a newer player replaced this one meanwhile.
            activity.backgroundPlayerView.post {
                if (generation == activity.bgGeneration) {
                    activity.recoverNativeBackground("player-error")
                }
            }
        }
    }
