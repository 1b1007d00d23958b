/*
 * Groups optional sea, wave, UV and wind values with updatedAt, all null by default.
 */
package com.galbevel.ekran

data class MarineInfo(
    val seaTemp: Float? = null,
    val waveHeight: Float? = null,
    val uvIndex: Float? = null,
    val windSpeed: Float? = null,
    val updatedAt: String? = null
)
