/*
 * Callers must pass url and checksum, which may be null; other fields default to null, with audio
 * off.
 */
package com.galbevel.ekran

data class SyncContent(
    val id: String? = null,
    val url: String?,
    val checksum: String?,
    val size: Long? = null,
    val audioEnabled: Boolean = false,
    val videoId: String? = null,
    val name: String? = null
)
