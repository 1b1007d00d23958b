/*
 * Optional counts of posters and items, plus design content, all defaulting to null.
 */
package com.galbevel.ekran

data class ProgramSummary(
    val posters: Int? = null,
    val items: Int? = null,
    val design: PlaybackContent? = null,
)
