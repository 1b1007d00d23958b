/*
 * Holds one event's data: id, date, media type, poster and video sources, audio flag and overlays.
 */
package com.galbevel.ekran

/**
 * Only id, date, posterUrl and posterChecksum must be passed; the other fields default to null or
 * false.
 */
data class EventItem(
    val id: String,
    val date: String?,
    val mediaType: String? = null,
    val posterUrl: String?,
    val posterChecksum: String?,
    val videoUrl: String? = null,
    val videoChecksum: String? = null,
    val audioEnabled: Boolean = false,
    val overlays: List<EventVideoOverlay>? = null
)
