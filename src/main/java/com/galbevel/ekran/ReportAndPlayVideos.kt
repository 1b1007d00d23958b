/*
 * Reports the sync's content version, then starts playback with the URIs, flags and metas passed
 * through unchanged.
 */
package com.galbevel.ekran

import android.net.Uri

internal fun MainActivity.reportAndPlayVideos(
    sync: SyncResponse,
    previewUrls: List<Uri>,
    flags: List<Boolean>,
    metas: List<MainActivity.VideoItemMeta>
) {
    // The count sent is previewUrls.size, so three URIs report 3 whatever the flags are.
    reportVideoProgram(sync.contentVersion, previewUrls.size)
    playPlaylistUris(previewUrls, flags, metas)
}
