/*
 * Lazily builds one shared PlaybackLog over a file store in the app's files directory. flushSoon
 * does nothing until get has run.
 */
package com.galbevel.ekran

import android.content.Context
import java.io.File

object PlaybackRecorder {
    @Volatile private var fileStore: FilePlaybackStore? = null
    @Volatile private var log: PlaybackLog? = null

    fun get(context: Context): PlaybackLog {
        log?.let { return it }
        synchronized(this) {
            // Checked again under the lock, so only one log is ever built and recovered.
            log?.let { return it }
            val store = FilePlaybackStore(File(context.filesDir, "playback"))
            fileStore = store
            val next = PlaybackLog(store)
            next.recover()
            log = next
            return next
        }
    }

    fun flushSoon() {
        fileStore?.flushSoon()
    }
}
