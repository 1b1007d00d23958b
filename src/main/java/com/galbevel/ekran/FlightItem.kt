package com.galbevel.ekran

// Havalimanı pano verisi.
data class FlightItem(
    val time: String? = null,
    val epoch: Long? = null,
    val flight: String? = null,
    val dest: String? = null,
    val status: String? = null
)
