/*
 * Departures board snapshot, with its update time and airport.
 */
package com.galbevel.ekran

data class FlightsInfo(
    val departures: List<FlightItem>? = null,
    val updatedAt: String? = null,
    val airport: String? = null,
    val airportLabel: String? = null
)
