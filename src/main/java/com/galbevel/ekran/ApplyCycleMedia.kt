package com.galbevel.ekran

/**
 * Cycle medyası hazır olduğunda backend'e "done" ilerlemesini bildirir
 * (hazır / toplam dosya sayısı).
 */
suspend fun MainActivity.applyCycleMedia(deviceToken: String, status: DownloadCache.CycleStatus) {
    // Best-effort report: exceptions are swallowed. Only file counts are sent; byte counts are
    // zero and name is null.
    try {
        ApiClient.service.cycleProgress(
            deviceToken,
            CycleProgressRequest(
                state = "done",
                ready = status.ready,
                items = status.total,
                name = null,
                received = 0L,
                total = 0L,
            ),
        )
    } catch (_: Exception) {
        // sessiz
    }
}
