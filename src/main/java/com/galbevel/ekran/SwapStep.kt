/*
 * Reports the version with a count of one, plays the single file, then launches notifyPlaying
 * without waiting.
 */
package com.galbevel.ekran

import java.io.File
import kotlinx.coroutines.launch

fun MainActivity.swapStep(newVersion: Int, activeFile: File, audioEnabled: Boolean, deviceToken: String) {
    reportVideoProgram(newVersion, 1)
    playVideo(activeFile, audioEnabled)
    scope.launch { notifyPlaying(deviceToken, newVersion) }
}
