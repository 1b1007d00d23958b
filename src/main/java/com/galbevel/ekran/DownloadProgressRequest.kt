package com.galbevel.ekran

/**
 * Cihaz → panel indirme durumu rapor gövdesi.
 * state (downloading|done|failed); received ve total bayt cinsinden; item
 * (1-tabanlı), items (döngü toplamı), opsiyonel name; attempt ve streaming.
 */
data class DownloadProgressRequest(
    val version: Int,
    val state: String,
    val received: Long,
    val total: Long,
    val item: Int,
    val items: Int,
    val name: String?,
    val attempt: Int,
    val streaming: Boolean
)
