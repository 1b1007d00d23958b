package com.galbevel.ekran

/** Uzak log satırı: saat damgalı tek metin. */
data class LogRequest(val message: String)
