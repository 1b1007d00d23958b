package com.galbevel.ekran

import java.io.File

/** Hazırlanan playlist'i ana thread'de oynatır ve oynatma bekçisini yeniden kurar. */
internal suspend fun applyPlaylistOnMain(activity: MainActivity, version: Int, files: List<File>, audioFlags: List<Boolean>, token: String) {
    activity.swapPlaylistStep(version, files, audioFlags, token)
    activity.playbackWatchdogTickFirst(files)
}
