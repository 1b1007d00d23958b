/*
 * Suspending call that gives this activity and the active files to restartPlaybackWatchdog.
 */
package com.galbevel.ekran

import java.io.File

internal suspend fun MainActivity.playbackWatchdogTickFirst(activeFiles: List<File>) {
    restartPlaybackWatchdog(this, activeFiles)
}
