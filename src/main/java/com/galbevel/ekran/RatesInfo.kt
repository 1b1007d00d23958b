/*
 * Holds four currency rates and an update time, all optional strings defaulting to null.
 */
package com.galbevel.ekran

data class RatesInfo(
    val usd: String? = null,
    val eur: String? = null,
    val gbp: String? = null,
    val rub: String? = null,
    val updatedAt: String? = null
)
