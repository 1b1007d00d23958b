/*
 * Carries an optional list of accepted strings, null unless supplied.
 */
package com.galbevel.ekran

data class PlaybackAck(
    val accepted: List<String>? = null
)
