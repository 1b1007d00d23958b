package com.galbevel.ekran

// Tasarim bilgisi ve icerik ogeleri.
data class DesignInfo(
    val id: String,
    val name: String? = null,
    val version: String? = null,
    val items: List<DesignItem>? = null,
)
