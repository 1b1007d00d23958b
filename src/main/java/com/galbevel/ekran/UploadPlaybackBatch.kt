/*
 * Posts a playback batch with the token and returns the server's accepted list.
 */
package com.galbevel.ekran

internal suspend fun uploadPlaybackBatch(token: String, batch: PlaybackBatch): List<String>? =
ApiClient.service.playbackEvents(token, batch).accepted
