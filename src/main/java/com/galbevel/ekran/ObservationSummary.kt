/*
 * Optional numeric posters and items values plus a design PlaybackContent, all null by default.
 */
package com.galbevel.ekran

data class ObservationSummary(
    val posters: Double? = null,
    val items: Double? = null,
    val design: PlaybackContent? = null
)
