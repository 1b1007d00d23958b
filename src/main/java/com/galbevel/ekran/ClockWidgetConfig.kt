package com.galbevel.ekran

// Saat widget'i gorsel konfig zarfi
data class ClockWidgetConfig(
    val left: Float? = null,
    val top: Float? = null,
    val scaleX: Float? = null,
    val scaleY: Float? = null,
    val visible: Boolean? = null,
    val z: Int? = null,
    val theme: String? = null,
    val fontFamily: String? = null,
    val params: Map<String, Any?>? = null,
)
