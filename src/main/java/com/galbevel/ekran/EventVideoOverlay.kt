package com.galbevel.ekran

/**
 * Bir olayla birlikte kısmi bir ekran bölgesinde oynatılan video; bölge = x, y, w, h.
 * Sesi overlay'in kendi [audioEnabled] bayrağı belirler.
 */
data class EventVideoOverlay(
    val url: String,
    val checksum: String? = null,
    val x: Double,
    val y: Double,
    val w: Double,
    val h: Double,
    val audioEnabled: Boolean = false,
    val loop: Boolean? = null,
    val role: String? = null,
    val playback: String? = null,
    val waitForEnd: Boolean = false
)
