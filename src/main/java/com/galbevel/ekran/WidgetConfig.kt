package com.galbevel.ekran

/**
 * Widget yerleşim ve görünüm ayarları.
 *
 * Tüm alanlar nullable; verilmeyen alanlar null kalır.
 */
data class WidgetConfig(
    val left: Float? = null,
    val top: Float? = null,
    val scaleX: Float? = null,
    val scaleY: Float? = null,
    val visible: Boolean? = null,
    val z: Int? = null,
    val theme: String? = null,
    val fontFamily: String? = null,
    val clock: ClockWidgetConfig? = null,
    val currency: ClockWidgetConfig? = null,
    val worldclock: ClockWidgetConfig? = null,
    val marine: ClockWidgetConfig? = null,
    val qr: QrWidgetConfig? = null,
    val flights: ClockWidgetConfig? = null
)
