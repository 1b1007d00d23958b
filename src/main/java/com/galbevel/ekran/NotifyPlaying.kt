package com.galbevel.ekran

/**
 * Oynatılıyor durumunu sunucuya bildirir; hatalar yok sayılır.
 */
internal suspend fun notifyPlaying(token: String, version: Int) {
    // Sends the same version as both active and downloading.
    try { ApiClient.service.heartbeat(token, HeartbeatRequest(kind = "status", playingVersion = version, downloadingVersion = version, appVersion = BuildConfig.VERSION_NAME)) } catch (_: Exception) {}
}
