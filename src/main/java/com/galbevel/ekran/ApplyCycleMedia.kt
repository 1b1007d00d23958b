package com.galbevel.ekran

/**
 * Cycle medyası hazır olduğunda backend'e "done" ilerlemesini bildirir
 * (hazır / toplam dosya sayısı).
 */
suspend fun MainActivity.applyCycleMedia(deviceToken: String, status: DownloadCache.CycleStatus) {
    // Best-effort report: exceptions are swallowed. Only file counts are sent; byte counts are
    // zero and program_id is null.
    try {
        ApiClient.service.cycleProgress(
            deviceToken,
            CycleProgressRequest(
                phase = "done",
                downloaded = status.ready,
                total = status.total,
                program_id = null,
                bytes_done = 0L,
                bytes_total = 0L,
            ),
        )
    } catch (_: Exception) {
        // sessiz
    }
}
