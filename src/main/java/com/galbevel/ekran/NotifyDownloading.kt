package com.galbevel.ekran

/**
 * İndiriliyor durumunu sunucuya bildirir; hatalar yok sayılır.
 */
internal suspend fun notifyDownloading(token: String, version: Int) {
    // Reports only downloadingVersion; no playingVersion is passed.
    try { ApiClient.service.heartbeat(token, HeartbeatRequest(kind = "status", downloadingVersion = version, appVersion = BuildConfig.VERSION_NAME)) } catch (_: Exception) {}
}
