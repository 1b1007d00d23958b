/*
 * Holds one playback entry. Every field defaults to null, so a record may set any subset of
 * timing, flags, content or program summary.
 */
package com.galbevel.ekran

data class PlaybackRecord(
    val id: String? = null,
    val type: String? = null,
    val session: String? = null,
    val slot: String? = null,
    val content: PlaybackContent? = null,
    val startedAt: Long? = null,
    val durationMs: Long? = null,
    val reason: String? = null,
    val completed: Boolean? = null,
    val continuation: Boolean? = null,
    val at: Long? = null,
    val version: String? = null,
    val summary: ProgramSummary? = null,
)
