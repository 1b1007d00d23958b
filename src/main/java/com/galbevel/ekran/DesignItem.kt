/*
 * Describes one design item as an immutable value with generated equality, hashing and copy; every
 * field except id may be null.
 */
package com.galbevel.ekran

/**
 * Callers must pass both id and url, because url has no default even though it accepts null.
 */
data class DesignItem(
    val id: String,
    val type: String? = null,
    val url: String?,
    val checksum: String? = null,
    val thumbUrl: String? = null,
    val name: String? = null,
    val audioEnabled: Boolean? = null,
    val cover: Boolean? = null,
    val rotation: Int? = null,
    val x: Float? = null,
    val y: Float? = null,
    val w: Float? = null,
    val h: Float? = null,
    val z: Int? = null
)
