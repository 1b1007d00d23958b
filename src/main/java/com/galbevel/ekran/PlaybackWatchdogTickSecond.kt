/*
 * Suspending call to restartPlaybackWatchdog with this activity and the active files.
 */
package com.galbevel.ekran

import java.io.File

internal suspend fun MainActivity.playbackWatchdogTickSecond(activeFiles: List<File>) {
    restartPlaybackWatchdog(this, activeFiles)
}
