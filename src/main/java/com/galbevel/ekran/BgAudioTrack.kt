/*
 * Describes a background audio track by URL, with an optional checksum and volume.
 */
package com.galbevel.ekran

data class BgAudioTrack(
    val url: String,
    val checksum: String? = null,
    val volume: Int? = null,
)
