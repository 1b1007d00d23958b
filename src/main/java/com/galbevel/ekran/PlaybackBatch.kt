/*
 * Wraps PlaybackRecord events with v, session, sentAt and dropped; every field is required.
 */
package com.galbevel.ekran

data class PlaybackBatch(
    val v: Int,
    val session: String,
    val sentAt: Long,
    val dropped: Int,
    val events: List<PlaybackRecord>
)
