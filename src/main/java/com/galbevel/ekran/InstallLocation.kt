/*
 * Holds a latitude and longitude pair with an optional text label.
 */
package com.galbevel.ekran

data class InstallLocation(
    val lat: Double,
    val lon: Double,
    val label: String? = null
)
