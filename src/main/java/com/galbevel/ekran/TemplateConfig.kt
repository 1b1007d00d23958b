package com.galbevel.ekran

/** Все поля опциональны. */
data class TemplateConfig(
    val mainRatio: Float? = null,
    val thumbCount: Int? = null,
    val rotateMs: Long? = null,
    val padding: Int? = null,
    val gap: Int? = null,
    val posterTop: Int? = null,
    val posterRight: Int? = null,
    val posterBottom: Int? = null,
    val posterLeft: Int? = null
)
