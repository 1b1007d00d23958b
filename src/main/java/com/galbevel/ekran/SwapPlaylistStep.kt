/*
 * Reports the new version and file count, starts the playlist, then launches notifyPlaying in
 * scope without waiting.
 */
package com.galbevel.ekran

import java.io.File
import kotlinx.coroutines.launch

fun MainActivity.swapPlaylistStep(
    newVersion: Int, activeFiles: List<File>, activeAudioFlags: List<Boolean>, deviceToken: String,
) {
    reportVideoProgram(newVersion, activeFiles.size)
    playPlaylist(activeFiles, activeAudioFlags)
    scope.launch { notifyPlaying(deviceToken, newVersion) }
}
