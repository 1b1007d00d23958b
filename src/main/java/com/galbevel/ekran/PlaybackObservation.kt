/*
 * One playback observation with optional timing, page, slot, content, state and summary fields,
 * all null by default.
 */
package com.galbevel.ekran

import com.google.gson.JsonElement

/**
 * version is a raw Gson JsonElement, so any JSON shape is kept unparsed.
 */
data class PlaybackObservation(
    val kind: String? = null,
    val page: String? = null,
    val mono: Double? = null,
    val at: Double? = null,
    val slot: String? = null,
    val content: PlaybackContent? = null,
    val reason: String? = null,
    val state: String? = null,
    val detail: String? = null,
    val version: JsonElement? = null,
    val summary: ObservationSummary? = null
)
