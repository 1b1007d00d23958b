/*
 * Holds one ticker's settings; every field defaults to null, so any may be absent.
 */
package com.galbevel.ekran

data class TickerPos(
    val enabled: Boolean? = null,
    val mode: String? = null,
    val text: String? = null,
    val clockPosition: String? = null,
    val scrollMode: String? = null,
    val fontFamily: String? = null,
    val z: Int? = null
)
