/*
 * Pairs optional top and bottom ticker settings; either may be null.
 */
package com.galbevel.ekran

data class TickerConfig(
    val top: TickerPos? = null,
    val bottom: TickerPos? = null
)
