/*
 * Player state snapshot: content, timestamps held as strings, and queued and dropped counts.
 */
package com.galbevel.ekran

data class PlayerStatus(
    val v: Int,
    val state: String,
    val detail: String?,
    val content: PlaybackContent?,
    val since: String,
    val progressAt: String?,
    val queued: Int,
    val dropped: Int,
)
