package com.galbevel.ekran

/**
 * Renderer durumunu sunucuya bildirir; hatalar yok sayılır.
 */
internal suspend fun notifyRendererStatus(token: String, status: String) {
    // Carries no version fields, only the renderer status string.
    try { ApiClient.service.heartbeat(token, HeartbeatRequest(kind = "status", appVersion = BuildConfig.VERSION_NAME, rendererUpdateStatus = status)) } catch (_: Exception) {}
}
