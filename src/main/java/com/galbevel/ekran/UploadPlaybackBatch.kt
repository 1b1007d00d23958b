package com.galbevel.ekran

/**
 * Returns the response's accepted list; call failures propagate to the caller.
 */
private suspend fun uploadPlaybackBatch(token: String, batch: PlaybackBatch): List<String> =
ApiClient.service.playbackEvents(token, batch).accepted
