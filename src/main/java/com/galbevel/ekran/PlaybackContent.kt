/*
 * Describes content by optional type, id, version, media and name strings.
 */
package com.galbevel.ekran

data class PlaybackContent(
    val type: String? = null,
    val id: String? = null,
    val version: String? = null,
    val media: String? = null,
    val name: String? = null
)
