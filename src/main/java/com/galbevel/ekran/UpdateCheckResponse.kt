/*
 * Carries an update check result; only available is required, and every other field defaults to
 * null.
 */
package com.galbevel.ekran

data class UpdateCheckResponse(
    val available: Boolean,
    val releaseId: String? = null,
    val version: String? = null,
    val url: String? = null,
    val checksum: String? = null,
    val releaseNotes: String? = null,
    val assignedAt: String? = null
)
